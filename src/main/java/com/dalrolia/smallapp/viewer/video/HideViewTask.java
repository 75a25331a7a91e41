/*
 * Runnable that animates the viewer's locationBar away and hides it when the animation ends. It
 * does nothing while the viewer reports a restore request.
 */
package com.dalrolia.smallapp.viewer.video;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.setting.AppSettings;

/**
 * Slides locationBar down by its own height, then HideViewEndTask hides it. Skipped during
 * transitions.
 */
class HideViewTask implements Runnable {
    final VideoViewer viewer;

    HideViewTask(final VideoViewer v) {viewer = v;}

    @Override
    public void run() {
        if (!viewer.isRestoreRequested()) {
            // The duration comes from the ansp preference and is 300 ms when unset.
            int anspMS = AppSettings.getPreferences(viewer.getApplicationContext())
                                            .getInt("ansp", 300);

            // The offset is the bar's current height, so a bar not yet laid out (height 0) does
            // not move before being hidden.
            ViewAnimUtils.translate(viewer.locationBar, 0f, viewer.locationBar.getHeight
                            (), anspMS,
                    new HideViewEndTask(this));
        }
    }
}

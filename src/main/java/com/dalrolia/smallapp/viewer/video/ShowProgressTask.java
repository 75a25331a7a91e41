package com.dalrolia.smallapp.viewer.video;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.setting.AppSettings;

/**
 * Slides the bottom controls using "ansp" (300 ms default). hideLocationRunnable is posted right
 * away, not after the slide finishes.
 */
class ShowProgressTask implements Runnable {
    final VideoViewer viewer;
    ShowProgressTask(final VideoViewer v) {viewer = v;}

    @Override
    public void run() {
        int anspMS = AppSettings.getPreferences(viewer.getApplicationContext())
                                        .getInt("ansp", 300);

        ViewAnimUtils.slide(viewer.bottomBar, 2,
                false, anspMS, null);

        viewer.postToUi(viewer.hideLocationRunnable);
    }
}

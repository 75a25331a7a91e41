/*
 * Unless a restore is requested, translates the location bar from 0 to its own height over the
 * "ansp" duration (300 by default), then runs SlideOutEndTask.
 */
package com.dalrolia.smallapp.viewer.photo;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.setting.AppSettings;

class SlideOutTask implements Runnable {
    final PhotoViewer viewer;

    SlideOutTask(final PhotoViewer photoViewer) {
        this.viewer = photoViewer;
    }

    @Override
    public void run() {
        if (this.viewer.isRestoreRequested()) {
            return;
        }
        ViewAnimUtils.translate(this.viewer.locationBar, 0.0f, this.viewer.locationBar.getHeight(), AppSettings.getPreferences(this.viewer.getApplicationContext()).getInt("ansp", 300), new SlideOutEndTask(this));
    }
}

/*
 * Fades out the viewer's description text over the duration stored under the "ansp" preference, or
 * 300 when that key is unset.
 */
package com.dalrolia.smallapp.viewer.photo;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.setting.AppSettings;

class ControlsFadeInTask implements Runnable {
    final PhotoViewer viewer;

    ControlsFadeInTask(final PhotoViewer photoViewer) {
        this.viewer = photoViewer;
    }

    @Override
    public void run() {
        ViewAnimUtils.fadeOut(this.viewer.descriptionText, AppSettings.getPreferences(this.viewer.getApplicationContext()).getInt("ansp", 300), null);
    }
}

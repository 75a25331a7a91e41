package com.dalrolia.smallapp.viewer.video;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.setting.AppSettings;

/**
 * Runs the fadeOut animation on descriptionText for the "ansp" duration, 300 ms by default.
 */
class FadeInTask implements Runnable {
    final VideoViewer viewer;

    FadeInTask(VideoViewer v) {viewer = v;}

    @Override
    public void run() {
        int anspMS = AppSettings.getPreferences(viewer.getApplicationContext())
                                        .getInt("ansp", 300);

        ViewAnimUtils.fadeOut(viewer.descriptionText, anspMS, null);
    }
}

/*
 * Runnable that shows the full-screen tip dialog, stores in preferences that the first video run
 * is over, then tells the viewer to finish first-run handling.
 */
package com.dalrolia.smallapp.viewer.video;

import android.content.SharedPreferences;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.util.DialogHelper;

class FirstRunTipTask implements Runnable {
    final VideoViewer viewer;
    private final SharedPreferences preferences;

    FirstRunTipTask(final VideoViewer viewer, final SharedPreferences preferences) {
        this.viewer = viewer;
        this.preferences = preferences;
    }

    @Override
    public void run() {
        DialogHelper.launchSimpleDialog(viewer, R.string.viewer_video_name, R.string.tip_full_screen);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads see false straight away.
        preferences.edit()
                   .putBoolean("video_first", false)
                   .apply();
        viewer.finishFirstRun();
    }
}

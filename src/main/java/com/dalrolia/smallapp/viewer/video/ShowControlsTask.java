package com.dalrolia.smallapp.viewer.video;

import android.view.View;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.ViewMode;
import com.dalrolia.smallapp.viewer.setting.AppSettings;

import java.util.ArrayList;

/**
 * Fades out the top panel, the header bar and, when the bar is shown, the share, action and info
 * buttons. The seek panel slides out instead. pageHider runs at the end.
 */
class ShowControlsTask implements Runnable {
    final VideoViewer viewer;
    ShowControlsTask(final VideoViewer v) {viewer = v;}

    @Override
    public void run() {
        // Does nothing while a transition runs, so these animations never overlap it.
        if (viewer.isTransitioning()) {
            return;
        }
        ArrayList<View> anims = new ArrayList<>();

        if ((null != viewer.player || viewer.viewMode == ViewMode.PAGER_MODE) && !viewer.isBarShown()) {
            viewer.setControlsVisible(false);
        }

        if (viewer.isBarShown()) {
            anims.add(viewer.shareButton);
            anims.add(viewer.actionButton);
            anims.add(viewer.infoButton);
        }

        anims.add(viewer.topPanel);
        anims.add(viewer.seekPanel);

        // "ansp" gives the animation duration in ms, 300 when unset.
        int anspMS = AppSettings.getPreferences(viewer.getApplicationContext())
                                        .getInt("ansp", 300);

        for (View v : anims) {
            if (v == viewer.seekPanel) {
                ViewAnimUtils.slide(viewer.seekPanel, 2, false,
                        anspMS, null);
            } else {
                ViewAnimUtils.fadeOut(v, anspMS, null);
            }
        }

        ViewAnimUtils.fadeOut(viewer.headerBar, anspMS, null);
        viewer.pageHider.run();
    }
}

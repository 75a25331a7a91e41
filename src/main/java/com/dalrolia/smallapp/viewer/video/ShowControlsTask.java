package com.dalrolia.smallapp.viewer.video;

import android.view.View;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.ViewMode;
import com.dalrolia.smallapp.viewer.setting.AppSettings;

import java.util.ArrayList;

/**
 * Fades out the big player buttons, the top bar and, when the window is locked, the pin, return
 * and second-window buttons. The player bar slides out instead. hideBottomBarRunnable runs at the
 * end.
 */
class ShowControlsTask implements Runnable {
    final VideoViewer viewer;
    ShowControlsTask(final VideoViewer v) {viewer = v;}

    @Override
    public void run() {
        // Does nothing while a transition runs, so these animations never overlap it.
        if (viewer.isRestoreRequested()) {
            return;
        }
        ArrayList<View> anims = new ArrayList<>();

        if ((null != viewer.mediaPlayer || viewer.viewMode == ViewMode.PAGER_MODE) && !viewer.isWindowLocked()) {
            viewer.setImmersive(false);
        }

        if (viewer.isWindowLocked()) {
            anims.add(viewer.pinButton);
            anims.add(viewer.returnButton);
            anims.add(viewer.secondWinButton);
        }

        anims.add(viewer.playerBigButtons);
        anims.add(viewer.playerBar);

        // "ansp" gives the animation duration in ms, 300 when unset.
        int anspMS = AppSettings.getPreferences(viewer.getApplicationContext())
                                        .getInt("ansp", 300);

        for (View v : anims) {
            if (v == viewer.playerBar) {
                ViewAnimUtils.slide(viewer.playerBar, 2, false,
                        anspMS, null);
            } else {
                ViewAnimUtils.fadeOut(v, anspMS, null);
            }
        }

        ViewAnimUtils.fadeOut(viewer.topBar, anspMS, null);
        viewer.hideBottomBarRunnable.run();
    }
}

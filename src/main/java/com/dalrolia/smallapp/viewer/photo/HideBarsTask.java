/*
 * Hides the viewer's controls unless a restore has been requested. In pager mode it fades out the
 * pin, return and second-window buttons and, when the window isn't locked, leaves immersive mode.
 * The top bar then fades and the bottom bar slides out over the "ansp" duration (300 by default).
 * Finally hideLocationRunnable is posted.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.view.View;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.ViewMode;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

class HideBarsTask implements Runnable {
    final PhotoViewer viewer;

    HideBarsTask(final PhotoViewer photoViewer) {
        this.viewer = photoViewer;
    }

    @Override
    public void run() {
        if (this.viewer.isRestoreRequested()) {
            return;
        }
        Logger.log("Hide Now!");
        // Outside pager mode this list stays empty, so only the two bars are animated.
        final ArrayList<View> list = new ArrayList<View>();
        if (this.viewer.viewMode == ViewMode.PAGER_MODE) {
            list.add(this.viewer.pinButton);
            list.add(this.viewer.returnButton);
            list.add(this.viewer.secondWinButton);
        }
        if (this.viewer.viewMode == ViewMode.PAGER_MODE && !this.viewer.isWindowLocked()) {
            this.viewer.setImmersive(false);
        }
        final int duration = AppSettings.getPreferences(this.viewer.getApplicationContext()).getInt("ansp", 300);
        final Iterator<View> iterator = list.iterator();
        while (iterator.hasNext()) {
            ViewAnimUtils.fadeOut(iterator.next(), duration, null);
        }
        ViewAnimUtils.fadeOut(this.viewer.topBar, duration, null);
        ViewAnimUtils.slide(this.viewer.bottomBar, 2, false, duration, null);
        this.viewer.postToUi(this.viewer.hideLocationRunnable);
    }
}

/*
 * Hides the viewer's top controls when run, then hands over to the idle task. It reads the window
 * lock, web mode, full-screen view and search state from the shared viewer fields.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.annotation.SuppressLint;
import android.view.View;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.setting.AppSettings;

import java.util.ArrayList;
import java.util.List;

class FadeViewsTask implements Runnable {

  final NetVideoViewer viewer;

  FadeViewsTask(final NetVideoViewer viewer) {
    this.viewer = viewer;
  }

  @SuppressLint("NewApi")
  @Override
  public void run() {
    // A pending restore request wins, so nothing fades and the idle task does not run.
    if (viewer.isRestoreRequested()) {
      return;
    }

    List<View> fadeList = new ArrayList<>();
    // setImmersive(false) is called only in web mode or while a full-screen view exists, and never
    // while the window is locked.
    if ((viewer.isWebMode() || viewer.fullScreenView != null) && !viewer.isWindowLocked()) {
      viewer.setImmersive(false);
    }
    // The pin, second-window, menu and return buttons fade only while the window is locked, but
    // the top bar below fades in every case.
    if (viewer.isWindowLocked()) {
      fadeList.add(viewer.pinButton);
      fadeList.add(viewer.secondWinButton);
      fadeList.add(viewer.menuButton);
      fadeList.add(viewer.headerReturnButton);
    }
    int duration = AppSettings.getPreferences(viewer.getApplicationContext())
        .getInt("ansp", 300);
    for (final View view : fadeList) {
      ViewAnimUtils.fadeOut(view, duration, null);
    }
    ViewAnimUtils.fadeOut(viewer.topBar, duration, null);

    // The idle task runs at once rather than being posted, and is skipped while searchPending is
    // set.
    if (!viewer.searchPending) {
      viewer.idleTask.run();
    }
  }
}

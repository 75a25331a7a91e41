/*
 * Fades out the viewer's mini description text when run. The fade length comes from the "ansp"
 * preference and is 300 when that is unset.
 */
package com.dalrolia.smallapp.viewer.netvid;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.setting.AppSettings;

class FadeTask implements Runnable {

  final NetVideoViewer viewer;

  FadeTask(final NetVideoViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public void run() {
    final int duration = AppSettings.getPreferences(viewer.getApplicationContext())
        .getInt("ansp", 300);
    ViewAnimUtils.fadeOut(viewer.miniDescriptionText, duration, null);
  }
}

/*
 * Shows the first-run tip dialog about full screen when run. It then sets the "youtube_first"
 * preference to false with an asynchronous apply and calls the viewer's finishFirstRun.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.content.SharedPreferences;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.util.DialogHelper;

class FirstRunTask implements Runnable {

  final NetVideoViewer viewer;

  private final SharedPreferences prefs;

  FirstRunTask(final NetVideoViewer viewer, final SharedPreferences prefs) {
    this.viewer = viewer;
    this.prefs = prefs;
  }

  @Override
  public void run() {
    DialogHelper.launchSimpleDialog(viewer, R.string.viewer_video_name, R.string.tip_full_screen);
    prefs.edit().putBoolean("youtube_first", false).apply();
    viewer.finishFirstRun();
  }
}

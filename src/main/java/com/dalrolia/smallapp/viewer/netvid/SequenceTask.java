/*
 * A two-state runnable. State 1, the default, posts a LoadTask after 500 that reloads currentUrl
 * at position. State 2 stores position as "wlt" and finishes the viewer once that write succeeds.
 * Callers set the state and position through the setters before posting it, and any other state
 * does nothing.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.content.SharedPreferences;

import com.dalrolia.smallapp.viewer.setting.AppSettings;

class SequenceTask implements Runnable {

  final NetVideoViewer viewer;
  private int state;
  int position;

  SequenceTask(final NetVideoViewer viewer) {
    this.viewer = viewer;
    this.state = 1;
    this.position = 0;
  }

  @Override
  public void run() {
    // Any pending post of this task is dropped first, so running it cancels an earlier scheduled
    // run. The LoadTask posted in state 1 is a separate runnable and is not removed here.
    viewer.removeUiCallbacks(this);
    switch (state) {
      case 1:
        viewer.postToUiDelayed(new LoadTask(this), 500);
        break;
      case 2:
        final SharedPreferences prefs = AppSettings.getPreferences(viewer.getApplicationContext());
        // commit() writes synchronously and returns whether it succeeded, so the viewer finishes
        // only after the position is stored and stays open if the write fails.
        if (prefs.edit().putInt("wlt", position).commit()) {
          viewer.finish();
        }
        break;
    }
  }

  public void setState(final int state) {
    this.state = state;
  }

  public void setPosition(final int position) {
    this.position = position;
  }
}

/*
 * Calls setImmersive(true) on the viewer without first checking isImmersive.
 */
package com.dalrolia.smallapp.viewer.netvid;

import com.dalrolia.util.Logger;

class ShowControlsTask implements Runnable {

  final NetVideoViewer viewer;

  ShowControlsTask(final NetVideoViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public void run() {
    Logger.debug("TTB2");
    viewer.setImmersive(true);
  }
}

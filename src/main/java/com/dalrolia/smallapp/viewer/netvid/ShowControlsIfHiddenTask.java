/*
 * Calls setImmersive(true) only when isImmersive reports false, leaving an already immersive
 * viewer unchanged.
 */
package com.dalrolia.smallapp.viewer.netvid;

import com.dalrolia.util.Logger;

class ShowControlsIfHiddenTask implements Runnable {

  final NetVideoViewer viewer;

  ShowControlsIfHiddenTask(final NetVideoViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public void run() {
    if (!viewer.isImmersive()) {
      Logger.debug("TTB3");
      viewer.setImmersive(true);
    }
  }

}

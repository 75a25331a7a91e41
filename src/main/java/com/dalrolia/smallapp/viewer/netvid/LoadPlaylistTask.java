/*
 * Loads the current site handler's home URI into the viewer, so siteHandler must be non-null when
 * this runs.
 */
package com.dalrolia.smallapp.viewer.netvid;

class LoadPlaylistTask implements Runnable {

  final NetVideoViewer viewer;

  LoadPlaylistTask(final NetVideoViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public void run() {
    viewer.loadUrl(viewer.siteHandler.getHomeUri().toString());
  }
}

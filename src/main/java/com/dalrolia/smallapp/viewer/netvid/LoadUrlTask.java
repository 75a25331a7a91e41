/*
 * A Runnable that loads a URL fixed at construction into the viewer when run.
 */
package com.dalrolia.smallapp.viewer.netvid;

class LoadUrlTask implements Runnable {

  final NetVideoViewer viewer;

  private final String url;

  LoadUrlTask(final NetVideoViewer viewer, final String url) {
    this.viewer = viewer;
    this.url = url;
  }

  @Override
  public void run() {
    viewer.loadUrl(url);
  }
}

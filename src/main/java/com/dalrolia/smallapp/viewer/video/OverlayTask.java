package com.dalrolia.smallapp.viewer.video;

/**
 * Lets reloadGrid be posted or delayed like any other UI callback.
 */
class OverlayTask implements Runnable {
    final VideoViewer viewer;
    OverlayTask(final VideoViewer v) {viewer = v;}

    @Override
    public void run() {viewer.reloadGrid();}
}

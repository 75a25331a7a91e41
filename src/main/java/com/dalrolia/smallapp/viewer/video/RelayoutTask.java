package com.dalrolia.smallapp.viewer.video;

/**
 * Forces a new layout pass and a redraw of videoSurface.
 */
class RelayoutTask implements Runnable {
    final VideoViewer viewer;
    RelayoutTask(final VideoViewer v) {viewer = v;}

    @Override
    public void run() {
        viewer.videoSurface.requestLayout();
        viewer.videoSurface.invalidate();
    }
}

/*
 * Calls scrollToPosition on the viewer's grid with the position captured at construction, so the
 * scroll happens whenever the runnable is run.
 */
package com.dalrolia.smallapp.viewer.video;

/**
 * Select an item in the grid view.
 */
class GridSelectRunnable implements Runnable {
    final VideoViewer viewer;
    private final int position;

    GridSelectRunnable(VideoViewer viewer, int position) {
        this.viewer = viewer;
        this.position = position;
    }

    @Override
    public void run() {
        viewer.gridView.scrollToPosition(position);
    }
}

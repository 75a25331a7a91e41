/*
 * Deferred task that scrolls the viewer's grid to the position fixed at construction.
 */
package com.dalrolia.smallapp.viewer.photo;

class GridScrollTask implements Runnable {
    final PhotoViewer viewer;
    private final int position;

    GridScrollTask(PhotoViewer photoviewer, int i) {
        viewer = photoviewer;
        position = i;
    }

    @Override
    public void run() {
        viewer.gridView.scrollToPosition(position);
    }
}

/*
 * Deferred task that sets the grid's selection to the position captured at construction.
 */
package com.dalrolia.smallapp.viewer.photo;

class SelectItemTask implements Runnable {
    final PhotoViewer viewer;
    private final int position;

    SelectItemTask(PhotoViewer photoviewer, int i) {
        viewer = photoviewer;
        position = i;
    }

    @Override
    public void run() {
        viewer.gridView.setSelection(position);
    }
}

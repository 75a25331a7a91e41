package com.dalrolia.smallapp.viewer.video;

/**
 * Runnable to set the current grid selection to a position.
 */
class SetSelectionRunnable implements Runnable {
    final VideoViewer viewer;
    private final int position;

    SetSelectionRunnable(VideoViewer viewer, int position) {
        this.viewer = viewer;
        this.position = position;
    }

    @Override
    public void run() {
        viewer.gridView.setSelection(position);
    }
}

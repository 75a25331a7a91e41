/*
 * Runnable that switches the viewer into immersive mode by calling setImmersive(true).
 */
package com.dalrolia.smallapp.viewer.photo;

class ShowControlsTask implements Runnable {
    final PhotoViewer viewer;

    ShowControlsTask(PhotoViewer photoviewer) {
        viewer = photoviewer;
    }

    @Override
    public void run() {
        viewer.setImmersive(true);
    }
}

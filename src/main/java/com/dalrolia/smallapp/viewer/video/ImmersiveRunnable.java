package com.dalrolia.smallapp.viewer.video;

/**
 * Runnable used to make the viewer immersive.
 */
class ImmersiveRunnable implements Runnable {

    final VideoViewer viewer;

    ImmersiveRunnable(VideoViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void run() {
        viewer.setImmersive(true);
    }
}

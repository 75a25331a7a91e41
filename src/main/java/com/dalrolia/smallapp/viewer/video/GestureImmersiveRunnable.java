package com.dalrolia.smallapp.viewer.video;

/**
 * Runnable used to make the viewer immersive in response to user gesture request.
 */
class GestureImmersiveRunnable implements Runnable {

    final ViewerGestureListener gesture;

    GestureImmersiveRunnable(ViewerGestureListener gesture) {
        this.gesture = gesture;
    }

    @Override
    public void run() {
        gesture.viewer.setImmersive(true);
    }
}

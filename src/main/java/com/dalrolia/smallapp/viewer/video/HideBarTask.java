/*
 * Queued with a delay by SwipeGestureListener after a short top-bar pull; it calls the viewer's
 * setImmersive with false.
 */
package com.dalrolia.smallapp.viewer.video;

class HideBarTask implements Runnable {

    final SwipeGestureListener owner;

    HideBarTask(SwipeGestureListener gestureListener) {
        owner = gestureListener;
    }

    @Override
    public void run() {
        owner.viewer.setImmersive(false);
    }
}

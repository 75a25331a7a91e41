package com.dalrolia.smallapp.viewer.photo;

/**
 * Posted when the bar is dragged less than halfway; it calls showLocationBar(false).
 */
class HideControlsTask implements Runnable {
    final GestureHandler handler;

    HideControlsTask(GestureHandler gesturehandler) {
        handler = gesturehandler;
    }

    @Override
    public void run() {
        handler.viewer.showLocationBar(false);
    }
}

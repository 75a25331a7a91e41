/*
 * Shows the owner's controls; setImmersive posts it 50 ms after entering immersive mode.
 */
package com.dalrolia.smallapp.viewer;

class ResumeTask implements Runnable {

    final PlaybackService owner;

    ResumeTask(PlaybackService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.showControls();
    }
}

/*
 * Minimizes its PlaybackService when run; onFocusLost posts it delayed and onFocusGained removes
 * it.
 */
package com.dalrolia.smallapp.viewer;

class AutoMinimizeTask implements Runnable {

    final PlaybackService owner;

    AutoMinimizeTask(PlaybackService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.minimize();
    }
}

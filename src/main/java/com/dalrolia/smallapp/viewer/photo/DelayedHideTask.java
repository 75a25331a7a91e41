package com.dalrolia.smallapp.viewer.photo;

/**
 * Schedules hideBarsTask with a 4000 delay, unless a restore has been requested.
 */
class DelayedHideTask implements Runnable {
    final PhotoViewer viewer;

    DelayedHideTask(final PhotoViewer photoViewer) {
        this.viewer = photoViewer;
    }

    @Override
    public void run() {
        if (!this.viewer.isRestoreRequested()) {
            this.viewer.postToUiDelayed(this.viewer.hideBarsTask, 4000);
        }
    }
}

package com.dalrolia.smallapp.viewer.video;

/**
 * Runnable posted with a delay after a dialog result to re-enable the grid view.
 */
class DialogResultRunnable implements Runnable {
    final ViewerReceiver receiver;

    DialogResultRunnable(ViewerReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.viewer.gridView.scheduleResize(true);
    }
}

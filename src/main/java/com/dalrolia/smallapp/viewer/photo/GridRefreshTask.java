/*
 * Posted 700 ms after each dialog result for this viewer, to schedule a grid resize.
 */
package com.dalrolia.smallapp.viewer.photo;

class GridRefreshTask implements Runnable {
    final ViewerReceiver receiver;

    GridRefreshTask(ViewerReceiver viewerreceiver) {
        receiver = viewerreceiver;
    }

    @Override
    public void run() {
        receiver.viewer.gridView.scheduleResize(true);
    }
}

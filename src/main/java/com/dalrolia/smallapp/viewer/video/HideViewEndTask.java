/*
 * End action for HideViewTask's animation; setting GONE removes locationBar from the layout.
 */
package com.dalrolia.smallapp.viewer.video;

class HideViewEndTask implements Runnable {
    final HideViewTask task;
    HideViewEndTask(final HideViewTask t) {task = t;}

    @Override
    public void run() {
        task.viewer.locationBar.setVisibility(android.view.View.GONE);
    }
}

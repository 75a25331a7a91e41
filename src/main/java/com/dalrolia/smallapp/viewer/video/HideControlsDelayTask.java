package com.dalrolia.smallapp.viewer.video;

/**
 * Posts hideBarsTask after 4000 ms, unless a transition is running.
 */
class HideControlsDelayTask implements Runnable {
    final VideoViewer viewer;
    HideControlsDelayTask(final VideoViewer v) {viewer = v;}

    @Override
    public void run() {
        if (!viewer.isRestoreRequested()) {
            viewer.postToUiDelayed(viewer.hideBarsTask, 4000);
        }
    }
}

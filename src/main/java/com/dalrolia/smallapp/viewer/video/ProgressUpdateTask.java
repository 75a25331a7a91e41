/*
 * Runnable that copies the player's position into the seek bar, then posts viewer.timeTicker again
 * after 1000 ms while the position is within range and the user is not seeking.
 */
package com.dalrolia.smallapp.viewer.video;

class ProgressUpdateTask implements Runnable {
    final VideoViewer viewer;

    ProgressUpdateTask(final VideoViewer v) {viewer = v;}

    @Override
    public void run() {
        if (null != viewer.mediaPlayer) {
            int pos = viewer.mediaPlayer.getCurrentPosition();

            viewer.seekBar.setProgress(pos);

            // A position past the bar's maximum (for example, 5100 with a maximum of 5000) cancels
            // timeTicker; while the user is seeking, nothing is posted again and the chain ends.
            if (pos <= viewer.seekBar.getMax()) {
                if (!viewer.seeking) {
                    viewer.postToUiDelayed(viewer.timeTicker, 1000);
                }
            } else {
                viewer.removeUiCallbacks(viewer.timeTicker);
            }
        }
    }
}

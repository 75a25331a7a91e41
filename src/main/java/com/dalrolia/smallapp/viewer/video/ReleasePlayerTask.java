/*
 * Stops and then releases the player it was given, stop first, and does nothing when that player
 * is null.
 */
package com.dalrolia.smallapp.viewer.video;

import com.dalrolia.player.VideoPlayer;

class ReleasePlayerTask implements Runnable {
    final VideoViewer viewer;
    private final VideoPlayer player;

    ReleasePlayerTask(VideoViewer viewer, VideoPlayer player) {
        this.viewer = viewer;
        this.player = player;
    }

    @Override
    public void run() {
        if (player != null) {
            player.stop();
            player.release();
        }
    }
}

/*
 * Called by VideoPlayer once prepared, after it marks itself prepared.
 */
package com.dalrolia.player;

public interface PlayerPreparedListener {
    void onPrepared(VideoPlayer player);
}

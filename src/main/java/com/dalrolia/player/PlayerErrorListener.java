package com.dalrolia.player;

public interface PlayerErrorListener {
    /**
     * Returns true when the error is handled; otherwise the player reports a completion.
     */
    boolean onError(VideoPlayer player, int what, int extra);
}

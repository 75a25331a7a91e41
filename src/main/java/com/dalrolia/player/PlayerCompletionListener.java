/*
 * Callback that VideoPlayer invokes, passing itself, when playback completes.
 */
package com.dalrolia.player;

public interface PlayerCompletionListener {
    void onCompletion(VideoPlayer player);
}

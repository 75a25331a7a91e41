package com.dalrolia.smallapp.viewer.callback;

import com.dalrolia.smallapp.viewer.listener.CompletionListener;

/**
 * What a viewer offers to its helpers: completion, playback start and showing its controls.
 */
public interface ViewerCallback extends CompletionListener {
    public void resumePlayback();

    public void showControls();
}

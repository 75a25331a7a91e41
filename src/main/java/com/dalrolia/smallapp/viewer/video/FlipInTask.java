package com.dalrolia.smallapp.viewer.video;

import android.view.View;

import com.dalrolia.anim.ViewAnimUtils;

/**
 * Flips the view in over duration ms, with no completion callback.
 */
class FlipInTask implements Runnable {

    final VideoViewer viewer;
    private final View view;
    private final int duration;

    FlipInTask(VideoViewer viewer, View view, int duration) {
        this.viewer = viewer;
        this.view = view;
        this.duration = duration;
    }

    @Override
    public void run() {
        ViewAnimUtils.flip(this.view, true, this.duration, null);
    }
}

package com.dalrolia.smallapp.viewer.video;

import android.view.View;

import com.dalrolia.anim.ViewAnimUtils;

/**
 * Flips the view with no completion callback. position goes in the argument where
 * GridModeSwitchTask passes its delay.
 */
class FlipInTask implements Runnable {

    final VideoViewer viewer;
    private final View view;
    private final int position;

    FlipInTask(VideoViewer viewer, View view, int position) {
        this.viewer = viewer;
        this.view = view;
        this.position = position;
    }

    @Override
    public void run() {
        ViewAnimUtils.flip(this.view, true, this.position, null);
    }
}

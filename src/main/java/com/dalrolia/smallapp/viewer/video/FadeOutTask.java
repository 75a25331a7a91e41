package com.dalrolia.smallapp.viewer.video;

import android.view.View;

import com.dalrolia.anim.ViewAnimUtils;

/**
 * Makes the same flip call as FlipInTask: flag true, duration in ms, no callback.
 */
class FadeOutTask implements Runnable {
    final VideoViewer viewer;
    private final View view;
    private final int duration;

    FadeOutTask(VideoViewer viewer, View view, int duration) {
        this.viewer = viewer;
        this.view = view;
        this.duration = duration;
    }

    @Override
    public void run() {
        ViewAnimUtils.flip(this.view, true, this.duration, null);
    }
}

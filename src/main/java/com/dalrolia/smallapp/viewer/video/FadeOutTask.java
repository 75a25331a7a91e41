package com.dalrolia.smallapp.viewer.video;

import android.view.View;

import com.dalrolia.anim.ViewAnimUtils;

/**
 * Makes the same flip call as FlipInTask: flag true, position in the delay argument, no callback.
 */
class FadeOutTask implements Runnable {
    final VideoViewer viewer;
    private final View view;
    private final int position;

    FadeOutTask(VideoViewer viewer, View view, int position) {
        this.viewer = viewer;
        this.view = view;
        this.position = position;
    }

    @Override
    public void run() {
        ViewAnimUtils.flip(this.view, true, this.position, null);
    }
}

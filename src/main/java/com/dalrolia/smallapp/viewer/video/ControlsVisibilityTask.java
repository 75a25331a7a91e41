package com.dalrolia.smallapp.viewer.video;

import android.view.KeyEvent;
import android.view.View;

import com.dalrolia.anim.ViewAnimUtils;

class ControlsVisibilityTask implements Runnable {

    final VideoViewer viewer;
    private final View view;
    private final int duration;

    ControlsVisibilityTask(VideoViewer viewer, View view, int duration) {
        this.viewer = viewer;
        this.view = view;
        this.duration = duration;
    }

    @Override
    public void run() {
        // While a player exists, play and pause are toggled; otherwise the current page starts. In
        // both cases the view is flipped afterwards.
        if (this.viewer.mediaPlayer != null) {
            this.viewer.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        } else {
            this.viewer.skipItems(0);
        }
        ViewAnimUtils.flip(this.view, true, this.duration, null);
    }
}

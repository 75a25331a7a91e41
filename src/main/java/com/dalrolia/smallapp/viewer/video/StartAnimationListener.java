package com.dalrolia.smallapp.viewer.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Refreshes the controls, enters immersive mode and hides the bars when the animation starts.
 * endAction runs at the end, including after a cancel.
 */
class StartAnimationListener extends AnimatorListenerAdapter {
    final VideoViewer viewer;
    private final Runnable endAction;

    StartAnimationListener(final VideoViewer v, final Runnable action) {
        viewer = v;
        endAction = action;
    }

    @Override
    public void onAnimationCancel(final Animator animation) {}

    @Override
    public void onAnimationEnd(final Animator animation) {
        endAction.run();
    }

    @Override
    public void onAnimationStart(final Animator animation) {
        viewer.refreshControls();
        viewer.setImmersive(true);
        viewer.hideBarsTask.run();
    }
}

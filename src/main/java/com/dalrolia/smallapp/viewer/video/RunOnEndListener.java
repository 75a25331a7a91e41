/*
 * Animator listener that makes the pager visible when an animation starts and runs the given
 * action when it ends.
 */
package com.dalrolia.smallapp.viewer.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class RunOnEndListener extends AnimatorListenerAdapter {
    final VideoViewer viewer;
    private final Runnable endAction;

    RunOnEndListener(final VideoViewer v, final Runnable action) {
        viewer = v;
        endAction = action;
    }

    /**
     * Cancel does nothing itself, because Animator still calls onAnimationEnd after a cancel, so
     * endAction runs in that case too.
     */
    @Override
    public void onAnimationCancel(Animator animation) {}

    @Override
    public void onAnimationEnd(final Animator animation) {
        endAction.run();
    }

    @Override
    public void onAnimationStart(final Animator animation) {
        viewer.pager.setVisibility(View.VISIBLE);
    }
}

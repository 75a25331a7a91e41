/*
 * Animator listener that makes the pager visible when the animation starts and runs endAction when
 * it ends. Animator calls onAnimationEnd after a cancel as well, so endAction runs in both cases.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class RunOnAnimationEndListener extends AnimatorListenerAdapter {
    private final Runnable endAction;
    final PhotoViewer viewer;

    RunOnAnimationEndListener(final PhotoViewer photoViewer, final Runnable endAction) {
        this.viewer = photoViewer;
        this.endAction = endAction;
    }

    @Override
    public void onAnimationCancel(final Animator animator) {
    }

    @Override
    public void onAnimationEnd(final Animator animator) {
        this.endAction.run();
    }

    @Override
    public void onAnimationStart(final Animator animator) {
        this.viewer.pager.setVisibility(View.VISIBLE);
    }
}

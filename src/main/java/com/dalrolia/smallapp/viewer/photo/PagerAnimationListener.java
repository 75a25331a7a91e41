/*
 * Animator listener for pager transitions. On start it refreshes controls, enters immersive mode
 * and hides the bars at once; on end it runs endAction. Cancelling runs nothing here, but Animator
 * calls onAnimationEnd after onAnimationCancel, so endAction still runs.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class PagerAnimationListener extends AnimatorListenerAdapter {
    private final Runnable endAction;
    final PhotoViewer viewer;

    PagerAnimationListener(final PhotoViewer photoViewer, final Runnable endAction) {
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
        this.viewer.refreshControls();
        this.viewer.setImmersive(true);
        // Runs hideBarsTask directly, after the controls are refreshed and immersive mode is
        // set.
        this.viewer.hideBarsTask.run();
    }
}

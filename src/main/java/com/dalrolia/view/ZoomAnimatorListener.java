/*
 * Clears the grid's scaleAnimator when a snap animation ends or is cancelled. Only a normal end
 * posts ZoomEndRunnable, after animationSpeed plus 50 ms.
 */
package com.dalrolia.view;

import android.animation.Animator;

class ZoomAnimatorListener implements Animator.AnimatorListener {
	final ZoomRunnable owner;
	ZoomAnimatorListener(ZoomRunnable owner) {
		this.owner = owner;
	}

	@Override
	public void onAnimationStart(Animator animation) {

	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	@Override
	public void onAnimationEnd(Animator animation) {
		owner.owner.scaleAnimator = null;

		owner.owner.handler.postDelayed(new ZoomEndRunnable(this), owner.owner.animationSpeed + 50);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		owner.owner.scaleAnimator = null;
	}
}

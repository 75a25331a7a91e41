/*
 * Writes each animated scale value into the grid and refreshes its column sizes frame by frame.
 */
package com.dalrolia.view;

import android.animation.ValueAnimator;

class ZoomUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	final ZoomRunnable owner;
	ZoomUpdateListener(ZoomRunnable owner) {
		this.owner = owner;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		owner.owner.scale = (Float) animation.getAnimatedValue();
		owner.owner.refreshColumnSizes();
	}
}

/*
 * Works out a snapped column width and animates the grid's scale toward it. It runs through
 * postZoomAnimation on the main-thread handler; ZoomUpdateListener applies each frame and
 * ZoomAnimatorListener handles the end.
 */
package com.dalrolia.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.dalrolia.util.Logger;

class ZoomRunnable implements Runnable {
	final ResizableGridView owner;
	private boolean fitToWidth;

	ZoomRunnable(ResizableGridView owner) {
		this.owner = owner;
	}

	@SuppressLint("NewApi")
	@Override
	public void run() {
		int childCount = owner.getChildCount();
		Logger.debug("Child count " + childCount);
		if (childCount > 0) {
			int colWidth = owner.getColumnWidth();

			int remainV = ((owner.getWidth() % colWidth));
			int calcColCount = owner.getCalculatedColumnCount();
			float nextval = 0;
			// Keeps targetScale finite.
			if (owner.baseColumnWidth < 1)
				owner.baseColumnWidth = 1;

			if (calcColCount < 1) {
				// With fewer than one column, fit-to-width assumes one, and the other mode divides
				// by 0 + 1.
				calcColCount = fitToWidth ? 1 : 0;
			}

			// Fit-to-width spreads the leftover pixels: width 1080 and column 250 leave 80 over 4
			// columns, giving 270. Otherwise it makes room for one more column: 1080 over 5 gives
			// 216.
			if (fitToWidth) {
				nextval = colWidth + (remainV / calcColCount);
			} else {
				nextval = ((float) owner.getWidth()) / (calcColCount + 1);
			}
			if (nextval > owner.maxColumnWidth) {
				nextval = owner.maxColumnWidth;
			} else if (nextval < owner.minColumnWidth) {
				nextval = owner.minColumnWidth;
			}
			// The clamped width over the base gives the scale, for example 216 over a base of 100
			// gives 2.16.
			float targetScale = nextval / owner.baseColumnWidth;

			// A running snap is cancelled first, and its listener clears scaleAnimator before the
			// new one is assigned.
			if (owner.scaleAnimator != null) {
				owner.scaleAnimator.cancel();
				owner.scaleAnimator = null;
			}
			owner.scaleAnimator = ValueAnimator
					.ofFloat(owner.scale, targetScale);
			owner.scaleAnimator.setDuration(owner.animationSpeed);
			owner.scaleAnimator
					.setInterpolator(new AccelerateDecelerateInterpolator());
			owner.scaleAnimator.addUpdateListener(new ZoomUpdateListener(this));
			owner.scaleAnimator.addListener(new ZoomAnimatorListener(this));
			owner.scaleAnimator.start();
		}
	}
	
	public void setFitToWidth(boolean fitToWidth) {
		this.fitToWidth = fitToWidth;
	}
}

/*
 * Feeds pinch steps into ResizableGridView: onScale multiplies scale and refreshes, and onScaleEnd
 * queues a fit-to-width snap, both only while scaling is enabled.
 */
package com.dalrolia.view;

import android.annotation.SuppressLint;
import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	final ResizableGridView owner;
	
	ScaleListener(ResizableGridView owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (owner.scaleEnabled) {
			owner.scale *= detector.getScaleFactor();
			owner.refreshColumnSizes();
		}
		// Returning true marks each event handled, so each factor is relative to the last one.
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return super.onScaleBegin(detector);
	}

	@Override
	@SuppressLint("NewApi")
	public void onScaleEnd(ScaleGestureDetector detector) {
		super.onScaleEnd(detector);
		if (owner.scaleEnabled) {
			owner.postZoomAnimation(true);
		}
	}
}

package com.dalrolia.view;

/**
 * Posted by scheduleResize. fitToWidth is passed on to postZoomAnimation and defaults to true.
 */
public class DelayedResizeRunnable implements Runnable {
	private boolean fitToWidth;
	final ResizableGridView owner;
	public DelayedResizeRunnable(ResizableGridView owner) {
		this(owner, true);
	}
	public DelayedResizeRunnable(ResizableGridView owner, boolean fitToWidth) {
		this.owner = owner;
		this.fitToWidth = fitToWidth;
	}
	@Override
	public void run() {
			owner.postZoomAnimation(fitToWidth);
	}

	public void setFitToWidth(boolean fitToWidth) {
		this.fitToWidth = fitToWidth;	
	}
}

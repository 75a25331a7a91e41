package com.dalrolia.view;

/**
 * Posted by scheduleResize. immediate is passed on as fitToWidth and defaults to true.
 */
public class DelayedResizeRunnable implements Runnable {
	private boolean immediate;
	final ResizableGridView owner;
	public DelayedResizeRunnable(ResizableGridView owner) {
		this(owner, true);
	}
	public DelayedResizeRunnable(ResizableGridView owner, boolean immediate) {
		this.owner = owner;
		this.immediate = immediate;
	}
	@Override
	public void run() {
			owner.postZoomAnimation(immediate);
	}

	public void setImmediate(boolean immediateZoom) {
		this.immediate = immediateZoom;	
	}
}

/*
 * Called by ZoomEndRunnable when a finished zoom leaves fewer than two columns.
 */
package com.dalrolia.view;

public interface OnSingleColumnZoomListener {
	public void onSingleColumnZoom(ResizableGridView g);
}

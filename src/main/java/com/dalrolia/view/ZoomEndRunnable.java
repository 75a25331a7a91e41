/*
 * Reports a settled zoom. The column count is estimated from the first child's layout width: 1080
 * over 600 gives 1, which notifies the single-column listener. With no children the estimate stays
 * 2. A ResizableAdapter then gets getCalculatedColumnCount().
 */
package com.dalrolia.view;

import android.view.View;
import android.widget.ListAdapter;

class ZoomEndRunnable implements Runnable {
	final ZoomAnimatorListener owner;
	ZoomEndRunnable(ZoomAnimatorListener owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		View v = owner.owner.owner.getChildAt(0);
		int nextCol = 2;
		if (v != null) {
			int currColWidth = v.getLayoutParams().width;
			nextCol = owner.owner.owner.getWidth() / currColWidth;
		}
		if (nextCol < 2 && owner.owner.owner.zoomListener != null) {
			owner.owner.owner.zoomListener
					.onSingleColumnZoom(owner.owner.owner);
		}
		ListAdapter adp = owner.owner.owner.getAdapter();
		if (adp instanceof ResizableAdapter) {
			((ResizableAdapter) adp).onColumnCountChanged(owner.owner.owner
					.getCalculatedColumnCount());
		}
	}
}

/*
 * refreshColumnSizes pushes item sizes here; ZoomEndRunnable reports column counts.
 */
package com.dalrolia.view;

import android.graphics.Rect;

public interface ResizableAdapter {
	void onColumnCountChanged(int newColumnCount);
	void setItemSize(Rect itemSize);
}

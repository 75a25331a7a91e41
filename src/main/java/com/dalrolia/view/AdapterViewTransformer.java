/*
 * Shifts each child of an AdapterView along one axis, in proportion to how far the child sits from
 * an alignment line. transformChildren asks the subclass's getChildView which view to move. The
 * position it passes starts at the given value and rises by one per child. Geometry is always read
 * from the original child, while the translation is set on the returned view.
 */
package com.dalrolia.view;

import android.view.View;
import android.widget.AdapterView;

public abstract class AdapterViewTransformer {
	private Orientation orientation;
	private Alignment alignment;
	private float alignmentFactor = 0.5f;

	public AdapterViewTransformer(Orientation orientation, Alignment alignment) {
		super();
		this.orientation = orientation;
		this.alignment = alignment;
	}

	/**
	 * Returning null leaves that child alone.
	 */
	public abstract View getChildView(AdapterView parent, View oldView, int position, int childIndex);

	public void transformChildren(AdapterView parent, int position,
			int visibleItemCount, int totalItemCount) {
		boolean isVertical = orientation == Orientation.VERTICAL ? true : false;
		int childCount = parent.getChildCount();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				View oldChild = parent.getChildAt(i);
				View newChild = getChildView(parent, oldChild, position, i);
				if (newChild != null) {
					float alignLimit = 0;
					switch (alignment) {
					case LEFT_OR_TOP:
						alignLimit = 0;
						break;
					case MIDDLE:
						alignLimit = (isVertical ? parent.getHeight() : parent
								.getWidth()) * 0.5f
								- (isVertical ? oldChild.getHeight()
										: oldChild.getWidth()) * 0.5f;
						break;
					case RIGHT_OR_BOTTOM:
						alignLimit = (isVertical ? parent.getHeight() : parent
								.getWidth())
								- (isVertical ? oldChild.getHeight()
										: oldChild.getWidth());
						break;
					}
					// The offset from the line is taken as a fraction of the parent size and
					// negated. For example, vertical MIDDLE with parent 1000 and child 200 puts
					// the line at 400; a top of 600 gives -0.2, and translationY is -0.2 x 200 x
					// 0.5 = -20.
					float tempVal = -(isVertical ? ((oldChild.getTop() - alignLimit) / (float) parent.getHeight())
							: ((oldChild.getLeft() - alignLimit) / (float) parent.getWidth()));
					if (isVertical)
						newChild.setTranslationY(tempVal * oldChild.getHeight()
								* alignmentFactor);
					else
						newChild.setTranslationX(tempVal * oldChild.getWidth()
								* alignmentFactor);
				}
				position++;
			}
		}
	}

	public void onScrollStateChanged(AdapterView parent, int scrollState) {

	}
}

/*
 * Reacts to a single-column zoom on the grid by opening the pager on the first visible item.
 */
package com.dalrolia.smallapp.viewer.video;

import android.view.View;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.view.OnSingleColumnZoomListener;
import com.dalrolia.view.ResizableGridView;

class GridScrollCallbackImpl implements OnSingleColumnZoomListener {

    final VideoViewer viewer;

    GridScrollCallbackImpl(VideoViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onSingleColumnZoom(ResizableGridView view) {
        // Nothing happens while the grid's scaling is disabled.
        if (viewer.gridView.getScaleEnabled()) {
            // The pager opens from the first visible position, starting from that cell's pic_icon
            // view, or the whole cell if it has none; the view is null when no child exists.
            int position = view.getFirstVisiblePosition();
            View item = view.getChildAt(0);
            View icon = item;
            if (item != null) {
                // fall back to the whole item when it has no icon view
                View found = item.findViewById(R.id.pic_icon);
                if (found != null) {
                    icon = found;
                }
            }
            viewer.openPager(icon, position, null);
        }
    }
}

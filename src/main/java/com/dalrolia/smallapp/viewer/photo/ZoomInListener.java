/*
 * Called when a pinch on the grid reaches a single column; if scaling is enabled, it opens the
 * first visible item through openPhoto.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.view.View;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.util.Logger;
import com.dalrolia.view.OnSingleColumnZoomListener;
import com.dalrolia.view.ResizableGridView;

class ZoomInListener implements OnSingleColumnZoomListener {
    final PhotoViewer viewer;

    ZoomInListener(PhotoViewer photoviewer) {
        viewer = photoviewer;
    }

    @Override
    public void onSingleColumnZoom(ResizableGridView view) {
        Logger.log("ZOOM: Zoom In single item by listener");
        if (viewer.gridView.getScaleEnabled()) {
            int selectedPosition = view.getFirstVisiblePosition();
            // getChildAt(0) is the first visible cell, matching getFirstVisiblePosition; its
            // pic_icon view is preferred, falling back to the cell.
            View selectedView = view.getChildAt(0);
            if (selectedView != null) {
                View image = selectedView.findViewById(R.id.pic_icon);
                if (image != null) {
                    selectedView = image;
                }
            }
            viewer.openPhoto(selectedView, selectedPosition);
        }
    }
}

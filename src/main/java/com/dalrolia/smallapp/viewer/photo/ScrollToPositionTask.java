/*
 * Finishes a media load after the grid slide. It stops the refresh indicator, then either selects
 * and clicks the remembered spinner folder or, with none, opens the photo directly when the grid
 * holds exactly one item, and otherwise schedules a grid resize.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.view.View;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;

class ScrollToPositionTask implements Runnable {
    final MediaLoadListener listener;
    private final int position;

    ScrollToPositionTask(MediaLoadListener medialoadlistener, int i) {
        listener = medialoadlistener;
        position = i;
    }

    @Override
    public void run() {
        listener.viewer.swipeRefresh.setRefreshing(false);
        // Position 0, the first spinner entry, and -1 both take the grid branch.
        if (position > 0) {
            listener.viewer.folderSpinner.setSelection(position);
            listener.viewer.folderSpinner.performItemClick(listener.viewer.folderSpinner.getChildAt(position), position, position);
        } else {
            ThumbnailCursorAdapter cursorAdapter = (ThumbnailCursorAdapter) listener.viewer.gridView.getAdapter();
            int itemCount = cursorAdapter.getCount();
            if (itemCount == 1) {
                // The icon inside the first cell is preferred as the view to open from, falling
                // back to the cell itself.
                View firstItem = listener.viewer.gridView.getChildAt(0);
                if (firstItem != null) {
                    View image = firstItem.findViewById(R.id.pic_icon);
                    if (image != null) {
                        firstItem = image;
                    }
                }
                listener.viewer.openPhoto(firstItem, 0);
                return;
            }
            listener.viewer.gridView.scheduleResize(true);
        }
    }
}

/*
 * Switches the thumbnail grid between grid and list presentation and then flips it. When an
 * adapter exists, it sets scale gestures, item layout and column count for the chosen mode, then
 * sets the same adapter again so cells are rebuilt with the new layout. The flip receives the
 * stored position and a ColumnCountUpdater, and it runs even without an adapter.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.widget.GridView;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;

class GridLayoutUpdater implements Runnable {
    final PhotoViewer viewer;
    private final boolean gridMode;
    private final int scrollPosition;

    GridLayoutUpdater(PhotoViewer photoviewer, boolean grid, int position) {
        viewer = photoviewer;
        gridMode = grid;
        scrollPosition = position;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        ThumbnailCursorAdapter cursorAdapter = (ThumbnailCursorAdapter) viewer.gridView.getAdapter();
        if (cursorAdapter != null) {
            viewer.gridView.setScaleGestureEnabled(gridMode);
            cursorAdapter.setItemLayoutId(gridMode ? R.layout.grid_thumb_layout : R.layout.list_thumb_layout);
            viewer.gridView.setNumColumns(gridMode ? GridView.AUTO_FIT : 1);
            viewer.gridView.setAdapter(cursorAdapter);
            viewer.gridView.invalidateViews();
            viewer.gridView.refreshDrawableState();
        }
        ViewAnimUtils.flip(viewer.gridView, true, scrollPosition, new ColumnCountUpdater(this));
    }
}

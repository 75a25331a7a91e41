/*
 * Switches the viewer's grid between a scalable multi-column thumbnail grid and a single-column
 * list. It then flips the grid in. When the flip ends, ColumnCountCheckTask requests a resize
 * based on the column count that results. If the grid has no adapter, the layout switch is skipped
 * but the flip still runs.
 */
package com.dalrolia.smallapp.viewer.video;

import android.widget.GridView;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;

class GridModeSwitchTask implements Runnable {
    final VideoViewer viewer;
    private final boolean gridMode;
    private final int duration;

    GridModeSwitchTask(VideoViewer viewer, boolean gridMode, int duration) {
        this.viewer = viewer;
        this.gridMode = gridMode;
        this.duration = duration;
    }

    @Override
    public void run() {
        ThumbnailCursorAdapter ha = (ThumbnailCursorAdapter) viewer.gridView.getAdapter();
        if (ha != null) {
            viewer.gridView.setScaleGestureEnabled(gridMode);
            int layoutId = gridMode ? R.layout.grid_thumb_layout : R.layout.list_thumb_layout;
            ha.setItemLayoutId(layoutId);

            // AUTO_FIT lets the grid work out its column count from its width in grid mode, while
            // list mode is fixed at one column.
            viewer.gridView.setNumColumns(gridMode ? GridView.AUTO_FIT : 1);

            // The adapter, now holding the new item layout id, is set again so the grid's item
            // views are built anew from it before the redraw calls.
            viewer.gridView.setAdapter(ha);
            viewer.gridView.invalidateViews();
            viewer.gridView.refreshDrawableState();
        }

        ViewAnimUtils.flip(viewer.gridView, true, duration, new ColumnCountCheckTask(this));
    }
}

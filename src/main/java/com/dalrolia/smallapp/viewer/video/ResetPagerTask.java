/*
 * Runnable that returns the pager to a hidden, untransformed state, empties its adapter, restores
 * the video title, and asks the grid to resize.
 */
package com.dalrolia.smallapp.viewer.video;

import android.view.View;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.adapter.CursorPagerAdapter;

class ResetPagerTask implements Runnable {
    final VideoViewer viewer;

    ResetPagerTask(final VideoViewer v) {viewer = v;}

    @Override
    public void run() {
        viewer.pager.setVisibility(View.INVISIBLE);
        viewer.pager.setScaleX(1);
        viewer.pager.setScaleY(1);
        viewer.pager.setX(0);
        viewer.pager.setY(0);
        viewer.pager.setAlpha(1);

        // The cast expects the pager's adapter to be a CursorPagerAdapter.
        CursorPagerAdapter pagerAdapter = (CursorPagerAdapter) viewer.pager.getAdapter();

        // Swapping in a null cursor empties the pages before listeners are notified, so no pages
        // from an old cursor remain.
        pagerAdapter.swapCursor(null);
        pagerAdapter.notifyDataSetChanged();

        viewer.setTitle(R.string.viewer_video_name);
        viewer.pager.removeAllViews();
        // The grid is resized with a flag that is true only when it has more than one calculated
        // column.
        viewer.gridView.scheduleResize(viewer.gridView.getCalculatedColumnCount() > 1);
    }
}

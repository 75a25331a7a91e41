/*
 * Returns the pager to a hidden, untransformed state and drops its data. The pager is made
 * invisible and reset to scale 1, position 0 and full alpha. Its adapter's cursor is swapped for
 * null, the viewer title is reset and the pager's child views are removed. The grid is then asked
 * to resize, with true when it computes more than one column.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.view.View;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.adapter.CursorPagerAdapter;
import com.dalrolia.util.Logger;

class PagerResetTask implements Runnable {
    final PhotoViewer viewer;

    PagerResetTask(final PhotoViewer photoViewer) {
        this.viewer = photoViewer;
    }

    @Override
    public void run() {
        this.viewer.pager.setVisibility(View.INVISIBLE);
        this.viewer.pager.setScaleX(1.0f);
        this.viewer.pager.setScaleY(1.0f);
        this.viewer.pager.setX(0.0f);
        this.viewer.pager.setY(0.0f);
        this.viewer.pager.setAlpha(1.0f);
        final CursorPagerAdapter adapter = (CursorPagerAdapter)this.viewer.pager.getAdapter();
        adapter.swapCursor(null);
        adapter.notifyDataSetChanged();
        this.viewer.setTitle(R.string.viewer_picture_name);
        Logger.log("GC: Left Over Page:" + this.viewer.pager.getChildCount());
        this.viewer.pager.removeAllViews();
        boolean b;
        if (this.viewer.gridView.getCalculatedColumnCount() > 1) {
            b = true;
        }
        else {
            b = false;
        }
        this.viewer.gridView.scheduleResize(b);
    }
}

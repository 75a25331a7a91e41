/*
 * Tracks grid scrolling to drive header transforms of item icons and thumbnail caching. While the
 * grid is animating, both callbacks do nothing. onScroll records the scroll direction from changes
 * in the first visible item. onScrollStateChanged uses that direction to restart caching once
 * scrolling is idle or finger-driven, and pauses caching during a fling.
 */
package com.dalrolia.smallapp.viewer.video;

import android.provider.MediaStore;
import android.widget.AbsListView;

import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;
import com.dalrolia.view.AdapterViewTransformer;
import com.dalrolia.view.Alignment;
import com.dalrolia.view.Orientation;
import com.dalrolia.view.ResizableGridView;

class GridScrollStateListener implements AbsListView.OnScrollListener {

    private AdapterViewTransformer headerHelper;
    /**
     * Starts at 0, so the first change to a later item counts as scrolling down.
     */
    private int lastFirstVisible;
    private boolean scrollingDown;
    final VideoViewer viewer;

    GridScrollStateListener(VideoViewer viewer) {
        this.viewer = viewer;
        lastFirstVisible = 0;
        this.headerHelper = new ScrollHeaderHelperImpl(this, Orientation.VERTICAL, Alignment.MIDDLE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (!((ResizableGridView) view).getAnimating()) {
            this.headerHelper.transformChildren(view, firstVisibleItem, visibleItemCount, totalItemCount);
            if (this.lastFirstVisible != firstVisibleItem) {
                // Direction changes only when the first visible item changes, so scrolls within
                // one row keep the previous direction; for example, moving from 10 to 13 sets
                // scrolling down, and from 13 back to 7 sets it up.
                this.scrollingDown = this.lastFirstVisible < firstVisibleItem;
                this.lastFirstVisible = firstVisibleItem;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        ResizableGridView gv = (ResizableGridView) view;
        if (!gv.getAnimating()) {
            this.headerHelper.onScrollStateChanged(view, scrollState);
            // SCROLL_STATE_IDLE (0) and SCROLL_STATE_TOUCH_SCROLL (1) are below SCROLL_STATE_FLING
            // (2), so caching restarts for both of those and pauses only for a fling.
            if (scrollState < AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                ThumbnailCursorAdapter ha = (ThumbnailCursorAdapter) gv.getAdapter();
                if (ha != null) {
                    // Caching starts at the edge the user is moving toward: the last visible
                    // position when scrolling down, the first when scrolling up; the direction
                    // flag goes along too.
                    this.viewer.startCaching(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "image/*",
                            ha.getCursor(),
                            this.scrollingDown ? gv.getLastVisiblePosition() : gv.getFirstVisiblePosition(),
                            this.scrollingDown);
                }
            } else {
                // Paused for the fling, then started again by the next idle or touch-scroll state.
                this.viewer.pauseCaching();
            }
        }
    }
}

/*
 * Drives the item transformer and the viewer's thumbnail cache from grid scrolling. onScroll
 * transforms the visible cells and records the scroll direction whenever the first visible
 * position changes. onScrollStateChanged restarts caching from the leading edge in that direction
 * unless the grid is flinging, and pauses caching during a fling. Both methods do nothing while
 * the grid animates.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.provider.MediaStore;
import android.widget.AbsListView;

import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;
import com.dalrolia.util.Logger;
import com.dalrolia.view.Alignment;
import com.dalrolia.view.AdapterViewTransformer;
import com.dalrolia.view.Orientation;
import com.dalrolia.view.ResizableGridView;

class ScrollCacheListener implements AbsListView.OnScrollListener {
    final PhotoViewer viewer;
    /**
     * Keeps the last direction until the first visible position changes again; it is false before
     * any change.
     */
    private boolean forward;
    private AdapterViewTransformer scrollHelper;
    private int lastFirstVisible;

    ScrollCacheListener(PhotoViewer photoviewer) {
        viewer = photoviewer;
        lastFirstVisible = 0;
        scrollHelper = new ItemViewProvider(this, Orientation.VERTICAL, Alignment.MIDDLE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!((ResizableGridView) view).getAnimating()) {
            scrollHelper.transformChildren(view, firstVisibleItem, visibleItemCount, totalItemCount);
            if (lastFirstVisible != firstVisibleItem) {
                forward = lastFirstVisible < firstVisibleItem;
                Logger.log("CACHER: Move Forward =" + lastFirstVisible + "<" + firstVisibleItem);
                lastFirstVisible = firstVisibleItem;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        ResizableGridView gridView = (ResizableGridView) view;
        if (!gridView.getAnimating()) {
            scrollHelper.onScrollStateChanged(view, scrollState);
            // Idle (0) and touch scroll (1) are below fling (2).
            if (scrollState < AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                ThumbnailCursorAdapter thumbAdapter = (ThumbnailCursorAdapter) gridView.getAdapter();
                if (thumbAdapter != null) {
                    // Example: a move from first position 10 to 14 sets forward, so caching starts
                    // at the last visible position; moving back starts at the first visible one.
                    viewer.startCaching(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*", thumbAdapter.getCursor(), forward ? gridView.getLastVisiblePosition() : gridView.getFirstVisiblePosition(),
                            forward);
                }
            } else {
                viewer.pauseCaching();
            }
        }
    }
}

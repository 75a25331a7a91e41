/*
 * When a page's TouchImageView reports its max zoom-out event, tells the adapter's context that
 * items changed, if that context implements ItemsChangedListener.
 */
package com.dalrolia.smallapp.viewer.adapter;

import com.dalrolia.smallapp.viewer.listener.ItemsChangedListener;
import com.ortiz.touch.TouchImageView;

class ZoomOutListener implements com.ortiz.touch.OnImageMaxZoomOutListener {
    final CursorPagerAdapter pager;

    ZoomOutListener(CursorPagerAdapter pager) {
        this.pager = pager;
    }

    @Override
    public void onImageMaxZoomOut(TouchImageView imageView) {
        if (pager.context instanceof ItemsChangedListener) {
            ((ItemsChangedListener) pager.context).onItemsChanged();
        }
    }
}

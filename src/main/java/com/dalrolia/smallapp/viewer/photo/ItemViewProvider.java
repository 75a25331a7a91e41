/*
 * Tells the scroll transformer which view to act on for each grid cell: the icon from the cell's
 * ViewHolder tag. ScrollCacheListener builds one with vertical orientation and middle alignment
 * and drives it on every scroll.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.view.View;
import android.widget.AdapterView;

import com.dalrolia.smallapp.viewer.adapter.ViewHolder;
import com.dalrolia.view.Alignment;
import com.dalrolia.view.AdapterViewTransformer;
import com.dalrolia.view.Orientation;

class ItemViewProvider extends AdapterViewTransformer {
    final ScrollCacheListener listener;

    ItemViewProvider(ScrollCacheListener scrollcachelistener, Orientation orientation, Alignment alignment) {
        super(orientation, alignment);
        listener = scrollcachelistener;
    }

    /* (non-Javadoc)
     * @see com.dalrolia.view.AdapterViewTransformer#getChildView(android.widget.AdapterView, android.view.View, int, int)
     */
    @Override
    public View getChildView(AdapterView adapterView, View parent, int position, int index) {
        ViewHolder vh = (ViewHolder) parent.getTag();
        // A cell without a ViewHolder tag gives null.
        return (vh != null) ? vh.icon : null;
    }
}

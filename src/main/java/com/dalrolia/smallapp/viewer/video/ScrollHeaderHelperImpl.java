/*
 * Gives AdapterViewTransformer, built vertical and middle-aligned by GridScrollStateListener, the
 * view to transform in each grid cell: the icon held by the cell's ViewHolder tag.
 */
package com.dalrolia.smallapp.viewer.video;

import android.view.View;
import android.widget.AdapterView;

import com.dalrolia.smallapp.viewer.adapter.ViewHolder;
import com.dalrolia.view.AdapterViewTransformer;
import com.dalrolia.view.Alignment;
import com.dalrolia.view.Orientation;

class ScrollHeaderHelperImpl extends AdapterViewTransformer {

    final GridScrollStateListener owner;

    ScrollHeaderHelperImpl(GridScrollStateListener scrollStateListener, Orientation orientation, Alignment alignment) {
        super(orientation, alignment);

        owner = scrollStateListener;
    }

    @Override
    public View getChildView(AdapterView adapterView, View view, int firstVisibleItem, int visibleItemCount) {
        // A cell without a ViewHolder tag yields null.
        ViewHolder vh = (ViewHolder) view.getTag();
        return vh != null ? vh.icon : null;
    }
}

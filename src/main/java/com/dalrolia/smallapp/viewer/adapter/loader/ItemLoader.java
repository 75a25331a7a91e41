/*
 * Produces, on a loader thread, a ViewGroupItem that pairs a container and a label with an
 * oversized flag. When checkSize is set, the flag comes from the image bounds read through
 * BitmapHelper; otherwise the flag is false.
 */
package com.dalrolia.smallapp.viewer.adapter.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.view.ViewGroup;

import com.dalrolia.smallapp.viewer.adapter.media.ViewGroupItem;
import com.dalrolia.util.BitmapHelper;

public class ItemLoader extends AsyncTaskLoader {
    private Uri uri;
    private String label;
    private boolean checkSize;
    private ViewGroup container;

    public ItemLoader(Context context, ViewGroup container, Uri uri, String label, boolean checkSize) {
        super(context);
        this.label = label;
        this.checkSize = checkSize;
        this.uri = uri;
        this.container = container;
    }

    public ViewGroupItem buildItem () {

        ViewGroupItem viewGroupItem;

        // uri is not read on this path.
        if(!checkSize){
            viewGroupItem = new ViewGroupItem(container, label, false);
        } else {
            // Images larger than 4096px in either dimension are flagged as oversized
            Rect result = BitmapHelper.getImageBounds(getContext().getContentResolver(), uri);
            // For example, 4096 by 3000 is not flagged, while 4097 by 10 is.
            viewGroupItem = new ViewGroupItem(container, label, result.width() > 4096 || result.height() > 4096);
        }

        return viewGroupItem;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        return buildItem();
    }
}

/*
 * Decodes a page's bitmap through CursorPagerAdapter.loadBitmap at the width and height passed to
 * execute, as computed by startZoomLoad.
 */
package com.dalrolia.smallapp.viewer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.ortiz.touch.TouchImageView;

class ZoomLoadTask extends com.dalrolia.image.BitmapLoadTask {
    private final View view;

    private final int zoom;

    private final Uri uri;

    private final String mimeType;

    ZoomLoadTask(Context context, View target, View view, int zoom, Uri uri, String mimeType) {
        super(context, target);
        this.view = view;
        this.zoom = zoom;
        this.uri = uri;
        this.mimeType = mimeType;
    }
    
    @Override
    public Bitmap decodeBitmap(Context context, Long... dimensions) {
        // dimensions must hold the width and then the height; the long values are narrowed to int.
        int mWidth = (int)(long)dimensions[0];
        int mHeight = (int)(long)dimensions[1];
        
        // The && binds first, so a TouchImageView at zoom 1 or any SubsamplingScaleImageView is
        // marked fullyLoaded before decoding, and DoubleTapListener then skips further loads; zoom
        // 2 leaves the flag false.
        if (view instanceof TouchImageView && zoom < 2 || view instanceof SubsamplingScaleImageView) {
            ((PageTag) view.getTag()).fullyLoaded = true;
        }
        return CursorPagerAdapter.loadBitmap(context, uri, mWidth, mHeight, mimeType);
    }
}

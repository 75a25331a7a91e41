package com.dalrolia.smallapp.viewer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

/**
 * Bitmap cache keyed by URI; maxSizeKb is the LruCache limit, in the kilobytes that sizeOf counts.
 */
class UriBitmapCache extends android.support.v4.util.LruCache<Uri, Bitmap> {

    final ViewerApp app;

    UriBitmapCache(ViewerApp app, int maxSizeKb) {
        super(maxSizeKb);
        this.app = app;
    }

    @Override
    protected void entryRemoved(boolean evicted, Uri key, Bitmap oldValue, Bitmap newValue) {
    }

    /**
     * Size of an entry in kilobytes
     */
    @SuppressLint("NewApi")
    @Override
    protected int sizeOf(Uri key, Bitmap value) {
        // Sizes are in whole kilobytes, so bitmaps under 1024 bytes count as 0. Example: 1024×768
        // ARGB_8888 is 3,145,728 bytes, giving 3072.
        int size = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            size = value.getByteCount() / 1024;
        } else {
            // From KitKat, the allocation size counts a reused bitmap's whole buffer.
            size = value.getAllocationByteCount() / 1024;
        }
        return size;
    }
}

/*
 * Loads one item's thumbnail and shows it as a rounded icon. decodeBitmap builds the item's URI
 * and asks the application object for an image bitmap, passing the FileCacheTable instance.
 * interceptBitmap wraps the result in a RoundedIconDrawable on the target ImageView and shows it.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.dalrolia.image.BitmapLoadTask;
import com.dalrolia.smallapp.viewer.ViewerApp;
import com.dalrolia.smallapp.viewer.drawable.RoundedIconDrawable;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;

class ThumbnailLoadTask extends BitmapLoadTask {
    final PhotoViewer viewer;
    private final ContentUriRef item;

    ThumbnailLoadTask(PhotoViewer viewer1, Context context, View v, ContentUriRef item) {
        super(context, v);
        viewer = viewer1;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see com.dalrolia.image.BitmapLoadTask#decodeBitmap(android.content.Context, java.lang.Object[])
     */
    @Override
    public Bitmap decodeBitmap(Context c, Long... params) {
        Uri uri = item.buildUri();
        // The context's application context must be a ViewerApp, or the cast throws
        // ClassCastException.
        ViewerApp app = (ViewerApp) c.getApplicationContext();
        return app.getBitmap(uri, "image/*", true, FileCacheTable.getInstance(viewer.getApplicationContext()));
    }

    /* (non-Javadoc)
     * @see com.dalrolia.image.BitmapLoadTask#interceptBitmap(android.graphics.Bitmap, android.view.View)
     */
    @Override
    public boolean interceptBitmap(Bitmap bmp, View view) {
        RoundedIconDrawable drawable = new RoundedIconDrawable(getContext(), (ImageView) view, 0L, bmp);
        drawable.show();
        return true;
    }
}

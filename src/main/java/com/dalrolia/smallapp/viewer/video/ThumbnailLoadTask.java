/*
 * Loads one video thumbnail in the background through BitmapLoadTask and shows it in the given
 * icon view as a RoundedIconDrawable.
 */
package com.dalrolia.smallapp.viewer.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.dalrolia.smallapp.viewer.ViewerApp;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;
import com.dalrolia.smallapp.viewer.drawable.RoundedIconDrawable;
import com.dalrolia.image.BitmapLoadTask;

class ThumbnailLoadTask extends BitmapLoadTask {

    final VideoViewer viewer;
    private final ContentUriRef thumbItem;

    ThumbnailLoadTask(VideoViewer viewer, Context context, View mediaIcon, ContentUriRef thumbItem) {
        super(context, mediaIcon);

        this.viewer = viewer;
        this.thumbItem = thumbItem;
    }

    @Override
    public Bitmap decodeBitmap(Context context, Long... params) {
        // The bitmap comes from the application object's getBitmap, using the item's built URI,
        // the video mime type, a true flag and the shared FileCacheTable. The Long parameters are
        // not used.
        return ((ViewerApp) context.getApplicationContext()).getBitmap(
                thumbItem.buildUri(), "video/*", true,
                FileCacheTable.getInstance(viewer.getApplicationContext()));
    }

    @Override
    public boolean interceptBitmap(Bitmap bitmap, View iconView) {
        // The icon view must be an ImageView, or this cast throws.
        new RoundedIconDrawable(getContext(), (ImageView) iconView, 0L, bitmap).show();
        return true;
    }
}

/*
 * Main-thread step that shows a thumbnail decoded by IconLoadTask.
 */
package com.dalrolia.smallapp.viewer.adapter;

import android.content.Context;
import android.graphics.Bitmap;

class IconPostTask implements Runnable
{
    final IconLoadTask loader;
    private final ViewHolder holder;
    private final Context context;
    private final Bitmap bitmap;

    IconPostTask(IconLoadTask loader, ViewHolder holder, Context context, Bitmap bitmap)
    {
        this.loader = loader;
        this.holder = holder;
        this.context = context;
        this.bitmap = bitmap;
    }

    @Override
    public void run()
    {
        // The holder may have been rebound to another row while decoding ran, so the bitmap is
        // shown, with a fade, only if the holder still carries the loader's row id.
        if (holder.itemId == loader.itemId)
        {
            // Set the image for this cell using the uri and
            // fade it
            ThumbnailCursorAdapter.showFinalIcon(context, holder, bitmap, true);
        }

    }
}

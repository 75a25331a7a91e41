package com.dalrolia.smallapp.viewer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dalrolia.smallapp.viewer.ViewerApp;
import com.dalrolia.smallapp.viewer.adapter.loader.TimedTask;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;

/**
 * Decodes one thumbnail on the loader thread. The itemId holds the row id, which IconPostTask
 * checks against the holder before showing the result.
 */
class IconLoadTask extends TimedTask
{
    final ThumbnailCursorAdapter adapter;
    private final Uri uri;
    private final ViewHolder holder;
    private final Context context;
    private final ViewerApp app;

    IconLoadTask(ThumbnailCursorAdapter adapter, long itemId, ViewerApp app, Uri uri, ViewHolder holder, Context context)
    {
        super(itemId);
        this.adapter = adapter;
        this.app = app;
        this.uri = uri;
        this.holder = holder;
        this.context = context;
    }

    @Override
    public void run()
    {
        // Try to decode it
        FileCacheTable cacheTable = FileCacheTable.getInstance(context.getApplicationContext());
        Bitmap bitmap = app.getBitmap(uri, adapter.mimeType, true, cacheTable);
        // A null result posts nothing, so the cell keeps showing its placeholder.
        if (bitmap != null)
        {
            adapter.uiHandler.post(new IconPostTask(this, holder, context, bitmap));
        }
    }
}

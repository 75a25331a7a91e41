/*
 * Runs one ContentResolver query with the stored arguments on a loader thread and returns the
 * cursor, which may be null. The arguments are logged, with the arrays logged only by their
 * length.
 */
package com.dalrolia.smallapp.viewer.adapter.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalrolia.util.Logger;

public class QueryLoader extends AsyncTaskLoader {
    private Uri uri;
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;

    public QueryLoader(Context context,
                       Uri uri,
                       String[] projection,
                       String selection,
                       String[] selectionArgs,
                       String sortOrder) {
        super(context);

        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    public Cursor runQuery() {
        // The query runs again every time the loader starts, since onStartLoading always forces a
        // load.
        Cursor cursor = getContext().getContentResolver().query(
                uri,
                projection,
                selection,
                selectionArgs,
                sortOrder);

        Logger.debug("DEBUGLOAD: " + uri);
        Logger.debug("DEBUGLOAD: " + (projection != null ? projection.length : null));
        Logger.debug("DEBUGLOAD: " + selection);
        Logger.debug("DEBUGLOAD: " + (selectionArgs != null ? selectionArgs.length : null));
        Logger.debug("DEBUGLOAD: " + sortOrder);

        if (cursor != null) {
            // The count is discarded. Asking for it makes a lazily filled cursor, such as an
            // SQLite one, run its query and fill its window here instead of on the thread that
            // first reads it.
            cursor.getCount();
        }

        return cursor;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        return runQuery();
    }
}

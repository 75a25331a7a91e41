/*
 * Loads the favourites of one kind on a background thread and returns them as a MediaCursor.
 * loadFavorites queries the favourite table filtered by the kind given to the constructor and
 * reads the first column of each row as a Uri. It resolves each Uri to a MediaInfo using the
 * stored MIME type and keeps only the non-null results. onStartLoading forces a fresh load on
 * every start.
 */
package com.dalrolia.smallapp.viewer.favourite.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalrolia.smallapp.viewer.adapter.cursor.MediaCursor;
import com.dalrolia.smallapp.viewer.adapter.cursor.MediaInfo;
import com.dalrolia.smallapp.viewer.favourite.FavoriteRow;
import com.dalrolia.smallapp.viewer.favourite.FavoriteTable;
import com.dalrolia.util.Logger;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class FavoritesLoader extends AsyncTaskLoader<Object> {
    private int kind;
    private String mimeType;
    
    public FavoritesLoader(Context context, int kind, String mimeType) {
        super(context);
        this.kind = kind;
        this.mimeType = mimeType;
    }
    
    public Cursor loadFavorites() {
        // The order clause joins two entries of FavoriteRow.COLUMNS with a comma, so rows sort by
        // the third column first and then by the first column.
        Cursor cursor = FavoriteTable.getInstance(getContext().getApplicationContext()).queryCursor(
            "KIND = ?",
            new String[] { String.valueOf(kind) },
            FavoriteRow.COLUMNS[2] + ","
                + FavoriteRow.COLUMNS[0]);
        
        ArrayList<MediaInfo> mediaInfoList = new ArrayList<MediaInfo>();
        // moveToFirst returns false on an empty result, so an empty, null or closed cursor still
        // yields an empty MediaCursor rather than null.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst())
        {
            do
            {
                String data = cursor.getString(0);
                Uri mediaUri;
                try {
                    mediaUri = Uri.parse(data);
                    Logger.debug("DataFav = " + mediaUri);
                    MediaInfo mediaInfo = MediaInfo.fromUri(getContext(), mediaUri, mimeType);
                    if (mediaInfo != null) {
                        mediaInfoList.add(mediaInfo);
                    }
                } catch (URISyntaxException e) {
                    // A row that fails with URISyntaxException is skipped and the loop goes on to
                    // the next row.
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            // The query cursor can be closed here because the result is built from the collected
            // MediaInfo list, not from this cursor.
            cursor.close();
        }

        return new MediaCursor(mediaInfoList);
    }

    @Override
    public Object loadInBackground() {
        return loadFavorites();
    }
    
    @Override
    protected void onStartLoading() {
        // Forcing a load on each start means every start re-reads the table.
        forceLoad();
    }

}

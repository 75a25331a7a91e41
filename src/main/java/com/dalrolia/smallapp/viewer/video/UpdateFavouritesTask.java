/*
 * Runnable that adds items to the favourites table or removes them from it, then posts a
 * FavouriteIconTask to the UI so the favourite button matches the requested state. Adding skips
 * items already stored, so duplicates are not inserted. Removing also deletes any file cache entry
 * stored for the same URI.
 */
package com.dalrolia.smallapp.viewer.video;

import android.net.Uri;

import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.favourite.FavoriteRow;
import com.dalrolia.smallapp.viewer.favourite.FavoriteTable;
import com.dalrolia.smallapp.viewer.favourite.FileCacheRow;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;

class UpdateFavouritesTask implements Runnable {
    final VideoViewer viewer;
    /**
     * Processed in array order; an empty array changes no rows but still updates the icon.
     */
    private final ContentUriRef[] items;
    private final boolean favourite;

    UpdateFavouritesTask(final VideoViewer v, final ContentUriRef[] items, final boolean favourite) {
        viewer = v;
        this.items = items;
        this.favourite = favourite;
    }

    @Override
    public void run() {
        for (ContentUriRef item : items) {
            Uri uri = item.buildUri();

            // The same row, built with 0 as its last argument, serves both as the lookup key and
            // as the row to insert.
            FavoriteRow row = new FavoriteRow(uri, 2, 0);
            FavoriteTable table = FavoriteTable.getInstance(viewer.getApplicationContext());
            FavoriteRow foundRow = (FavoriteRow) table.findOne(row);

            if (favourite) {
                if (null == foundRow) {
                    table.insert(row);
                }
            } else if (null != foundRow) {
                table.delete(row);

                // A cache row built from the URI alone is used as the lookup key; the entry found
                // in the table is the one deleted.
                FileCacheRow fileCacheRow = new FileCacheRow(uri, null);
                FileCacheTable fileCacheTable = FileCacheTable.getInstance(viewer
                        .getApplicationContext());
                FileCacheRow cache = (FileCacheRow) fileCacheTable.findOne(fileCacheRow);

                if (null != cache) {
                    fileCacheTable.delete(cache);
                }
            }
        }

        // Posted once after the loop, using the requested flag, even when no row changed.
        viewer.postToUi(new FavouriteIconTask(this, favourite));
    }
}

/*
 * Walks every adapter record and updates each one that already has a favourites row, writing the
 * record's current adapter position as the row's third field. Records without a row are skipped,
 * so nothing is inserted here.
 */
package com.dalrolia.smallapp.viewer.photo;

import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.favourite.FavoriteRow;
import com.dalrolia.smallapp.viewer.favourite.FavoriteTable;

class FavouriteSyncTask implements Runnable {
    private final ThumbnailCursorAdapter adapter;
    final PhotoViewer viewer;

    FavouriteSyncTask(final PhotoViewer photoViewer, final ThumbnailCursorAdapter adapter) {
        this.viewer = photoViewer;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        for (int count = this.adapter.getCount(), i = 0; i < count; ++i) {
            final ContentUriRef record = this.adapter.getRecord(i);
            // Position i goes into the row, so the record at index 4 yields a row of (uri, 1, 4)
            // for both the lookup and the update.
            final FavoriteRow favoriteRow = new FavoriteRow(record.buildUri(), 1, i);
            final FavoriteTable instance = FavoriteTable.getInstance(this.viewer.getApplicationContext());
            if (instance.findOne(favoriteRow) != null) {
                instance.update(favoriteRow);
            }
        }
    }
}

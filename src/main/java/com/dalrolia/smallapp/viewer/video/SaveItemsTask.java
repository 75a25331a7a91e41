/*
 * Runnable that writes the adapter's current order back into the favourites table. For each
 * position i it builds a favourite row for that item's URI carrying the index i. It updates the
 * stored row only when one already exists, so items that are not favourites are never added.
 */
package com.dalrolia.smallapp.viewer.video;

import android.net.Uri;

import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.favourite.FavoriteRow;
import com.dalrolia.smallapp.viewer.favourite.FavoriteTable;

class SaveItemsTask implements Runnable {
    final VideoViewer viewer;
    private final ThumbnailCursorAdapter adapter;

    SaveItemsTask(final VideoViewer v, final ThumbnailCursorAdapter adapter) {
        viewer = v;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        int size = adapter.getCount();

        for (int i = 0; i < size; i++) {
            ContentUriRef record = adapter.getRecord(i);

            Uri uri = record.buildUri();

            FavoriteRow row = new FavoriteRow(uri, 2, i);
            FavoriteTable table = FavoriteTable.getInstance(viewer.getApplicationContext());

            // A null from findOne means the item is not a favourite, and it is skipped; if only
            // items 0 and 2 are favourites, they are updated with 0 and 2, and item 1 is skipped.
            if (null != table.findOne(row)) {
                table.update(row);
            }
        }
    }
}

/*
 * Adds or removes a batch of items from the favourites table, depending on addMode, then posts a
 * FavouriteIconRefreshTask with the same addMode. In add mode an item already present is skipped,
 * so repeats make no duplicate rows. In remove mode an absent item is skipped. Removing a
 * favourite also deletes that URI's file cache row when one exists.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.net.Uri;

import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.favourite.FavoriteRow;
import com.dalrolia.smallapp.viewer.favourite.FavoriteTable;
import com.dalrolia.smallapp.viewer.favourite.FileCacheRow;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;

class FavouriteToggleTask implements Runnable {
    private final boolean addMode;
    private final ContentUriRef[] cacheItems;
    final PhotoViewer viewer;

    FavouriteToggleTask(final PhotoViewer photoViewer, final ContentUriRef[] cacheItems, final boolean addMode) {
        this.viewer = photoViewer;
        this.cacheItems = cacheItems;
        this.addMode = addMode;
    }

    @Override
    public void run() {
        final ContentUriRef[] cacheItems = this.cacheItems;
        for (int length = cacheItems.length, i = 0; i < length; ++i) {
            final Uri buildUri = cacheItems[i].buildUri();
            final FavoriteRow favoriteRow = new FavoriteRow(buildUri, 1, 0);
            final FavoriteTable instance = FavoriteTable.getInstance(this.viewer.getApplicationContext());
            final FavoriteRow favoriteRow2 = (FavoriteRow)instance.findOne(favoriteRow);
            if (this.addMode) {
                if (favoriteRow2 != null) {
                    continue;
                }
                instance.insert(favoriteRow);
            }
            else {
                if (favoriteRow2 == null) {
                    continue;
                }
                instance.delete(favoriteRow);
                // The cache lookup row carries only the URI, with null for the file.
                final FileCacheRow lookupRow = new FileCacheRow(buildUri, null);
                final FileCacheTable instance2 = FileCacheTable.getInstance(this.viewer.getApplicationContext());
                final FileCacheRow fileCacheRow = (FileCacheRow)instance2.findOne(lookupRow);
                if (fileCacheRow == null) {
                    continue;
                }
                instance2.delete(fileCacheRow);
            }
        }
        // The refresh is posted once, after the whole batch, even when every item was skipped. It
        // follows addMode rather than each item's actual state.
        this.viewer.postToUi(new FavouriteIconRefreshTask(this, this.addMode));
    }
}

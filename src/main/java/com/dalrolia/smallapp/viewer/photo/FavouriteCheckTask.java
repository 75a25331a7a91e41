/*
 * Checks whether the item's URI has a row in the favourites table. It then posts a
 * FavouriteIconUpdater through postToUi with the result, so the button is changed only by posted
 * work and not by this task.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.net.Uri;

import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.favourite.FavoriteRow;
import com.dalrolia.smallapp.viewer.favourite.FavoriteTable;

class FavouriteCheckTask implements Runnable {
    final PhotoViewer viewer;
    private final ContentUriRef cacheItem;

    FavouriteCheckTask(final PhotoViewer photoViewer, final ContentUriRef cacheItem) {
        this.viewer = photoViewer;
        this.cacheItem = cacheItem;
    }

    @Override
    public void run() {
        final Uri buildUri = this.cacheItem.buildUri();
        final FavoriteTable instance = FavoriteTable.getInstance(this.viewer.getApplicationContext());
        // The lookup row uses 1 and 0 for its other two fields, the same values
        // FavouriteToggleTask inserts.
        if (instance.findOne(new FavoriteRow(buildUri, 1, 0)) != null) {
            this.viewer.postToUi(new FavouriteIconUpdater(this, true));
        } else {
            this.viewer.postToUi(new FavouriteIconUpdater(this, false));
        }
    }
}

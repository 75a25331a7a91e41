/*
 * Looks up whether this item's URI is stored in the favourites table, then hands the answer to the
 * UI through the viewer's postToUi inside a FavouriteUiRunnable.
 */
package com.dalrolia.smallapp.viewer.video;

import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.favourite.FavoriteRow;
import com.dalrolia.smallapp.viewer.favourite.FavoriteTable;

/**
 * Task to query the favourites database for the existence of this item.
 */
class FavouriteCheckRunnable implements Runnable {
    final VideoViewer viewer;
    private final ContentUriRef item;

    FavouriteCheckRunnable(VideoViewer viewer, ContentUriRef item) {
        this.viewer = viewer;
        this.item = item;
    }

    @Override
    public void run() {
        // The row only serves as a lookup key built from the item's URI, and any non-null match
        // from findOne counts as a favourite.
        final FavoriteRow row = new FavoriteRow(this.item.buildUri(), 2, 0);
        boolean isFavorite = FavoriteTable.getInstance(viewer.getApplicationContext()).findOne(row) != null;
        viewer.postToUi(new FavouriteUiRunnable(this, isFavorite));
    }
}

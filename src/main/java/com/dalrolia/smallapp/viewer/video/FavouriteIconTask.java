/*
 * Runnable that updates the favourite button of the viewer held by an UpdateFavouritesTask,
 * choosing its accessibility text and its tint from one flag.
 */
package com.dalrolia.smallapp.viewer.video;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.util.ColorHelper;

class FavouriteIconTask implements Runnable {
    final UpdateFavouritesTask parent;
    private final boolean favourite;

    FavouriteIconTask(final UpdateFavouritesTask t, final boolean favourite) {
        parent = t;
        this.favourite = favourite;
    }

    @Override
    public void run() {
        // A favourite item offers the remove action as its description; any other item offers the
        // add action.
        parent.viewer.favButton.setContentDescription(parent.viewer.getResources().getText
                (favourite ? R.string.rem_favourite : R.string.add_favourite));
        // Favourites are tinted with the video background colour; non-favourites get a transparent
        // filter colour.
        parent.viewer.favButton.setColorFilter(ColorHelper.getColor(parent.viewer
                        .getResources(),
                favourite ? R.color.video_background_color : android.R.color.transparent));
    }
}

/*
 * Applies a favourite lookup result to the viewer's favourite button, changing both its content
 * description and its tint.
 */
package com.dalrolia.smallapp.viewer.video;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.util.ColorHelper;

/**
 * Task to update the favourite button on the UI.
 */
class FavouriteUiRunnable implements Runnable {
    final FavouriteCheckRunnable task;
    private final boolean isFavourite;

    FavouriteUiRunnable(FavouriteCheckRunnable task, boolean isFavourite) {
        this.task = task;
        this.isFavourite = isFavourite;
    }

    @Override
    public void run() {
        // The description names the action the button would take next: remove when already a
        // favourite, add otherwise.
        task.viewer.favButton.setContentDescription(task.viewer.getResources().getText(isFavourite ? R.string.rem_favourite : R.string.add_favourite));
        // A transparent filter leaves the icon untinted for items that are not favourites.
        task.viewer.favButton.setColorFilter(ColorHelper.getColor(task.viewer.getResources(), isFavourite ? R.color.video_background_color : android.R.color.transparent));
    }
}

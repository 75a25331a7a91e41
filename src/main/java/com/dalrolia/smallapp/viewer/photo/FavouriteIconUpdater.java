/*
 * Applies a favourite lookup result to the favourite button. isFav true sets the remove-favourite
 * label and the photo_background_color filter; false sets the add-favourite label and a
 * transparent filter. The viewer is reached through the posting FavouriteCheckTask.
 */
package com.dalrolia.smallapp.viewer.photo;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.util.ColorHelper;

class FavouriteIconUpdater implements Runnable {
    final FavouriteCheckTask checkTask;
    private final boolean isFav;

    FavouriteIconUpdater(final FavouriteCheckTask checkTask, final boolean isFav) {
        this.checkTask = checkTask;
        this.isFav = isFav;
    }

    @Override
    public void run() {
        this.checkTask.viewer.favButton.setContentDescription(this.checkTask.viewer.getResources().getText(isFav ? R.string.rem_favourite : R.string.add_favourite));
        this.checkTask.viewer.favButton.setColorFilter(ColorHelper.getColor(this.checkTask.viewer.getResources(), isFav ? R.color.photo_background_color : android.R.color.transparent));
    }
}

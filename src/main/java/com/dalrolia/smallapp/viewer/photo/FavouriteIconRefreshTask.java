/*
 * Updates the favourite button after a toggle. When isAdd is true it gets the remove label and a
 * photo_background_color filter; otherwise it gets the add label and a transparent filter. The
 * viewer is reached through the FavouriteToggleTask that posted it.
 */
package com.dalrolia.smallapp.viewer.photo;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.util.ColorHelper;

class FavouriteIconRefreshTask implements Runnable {
    final FavouriteToggleTask toggleTask;
    private final boolean isAdd;

    FavouriteIconRefreshTask(final FavouriteToggleTask toggleTask, final boolean isAdd) {
        this.toggleTask = toggleTask;
        this.isAdd = isAdd;
    }

    @Override
    public void run() {
        this.toggleTask.viewer.favButton.setContentDescription(this.toggleTask.viewer.getResources().getText(isAdd ? R.string.rem_favourite : R.string.add_favourite));
        this.toggleTask.viewer.favButton.setColorFilter(ColorHelper.getColor(this.toggleTask.viewer.getResources(), isAdd ? R.color.photo_background_color : android.R.color.transparent));
    }
}

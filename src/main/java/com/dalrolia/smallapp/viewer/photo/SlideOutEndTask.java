/*
 * Sets the location bar to GONE once SlideOutTask's translation ends, so the bar stops taking
 * layout space.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.view.View;

class SlideOutEndTask implements Runnable {
    final SlideOutTask slideTask;

    SlideOutEndTask(final SlideOutTask slideTask) {
        this.slideTask = slideTask;
    }

    @Override
    public void run() {
        this.slideTask.viewer.locationBar.setVisibility(View.GONE);
    }
}

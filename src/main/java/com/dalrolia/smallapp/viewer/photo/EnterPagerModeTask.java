/*
 * Switches the viewer into pager mode. It turns immersive mode on and sets viewMode to PAGER_MODE
 * before refreshControls runs. It then puts the current page back to full scale and animates the
 * return button to a grid icon with a matching accessibility label.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.view.View;

import com.dalrolia.anim.ImageTransition;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.ViewMode;

class EnterPagerModeTask implements Runnable {
    final PhotoViewer viewer;

    EnterPagerModeTask(final PhotoViewer photoViewer) {
        this.viewer = photoViewer;
    }

    @Override
    public void run() {
        this.viewer.setImmersive(true);
        this.viewer.viewMode = ViewMode.PAGER_MODE;
        this.viewer.refreshControls();
        // Pages are found by the tag "pager" plus their index, so page 3 is tagged "pager3"; if no
        // such view exists, the scale reset is skipped.
        final View viewWithTag = this.viewer.pager.findViewWithTag("pager" + this.viewer.pager.getCurrentItem());
        if (viewWithTag != null) {
            viewWithTag.setScaleX(1.0f);
            viewWithTag.setScaleY(1.0f);
        }
        new ImageTransition(this.viewer, this.viewer.returnButton, 0L, this.viewer.getResources().getDrawable(R.drawable.ic_view_module_white)).start();
        this.viewer.returnButton.setContentDescription(this.viewer.getResources().getString(R.string.back_to_grid));
    }
}

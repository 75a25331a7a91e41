/*
 * Runnable that switches the viewer into pager mode. It turns immersive mode on, sets PAGER_MODE,
 * refreshes the controls, and resets the current page's scale. It then animates the return button
 * to the grid icon and finally runs an optional callback.
 */
package com.dalrolia.smallapp.viewer.video;

import android.view.View;

import com.dalrolia.anim.ImageTransition;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.ViewMode;

class ShowPagerTask implements Runnable {
    final VideoViewer viewer;
    private final Runnable callback;

    ShowPagerTask(final VideoViewer viewer, final Runnable callback) {
        this.viewer = viewer;
        this.callback = callback;
    }

    @Override
    public void run() {
        viewer.setImmersive(true);
        viewer.viewMode = ViewMode.PAGER_MODE;
        viewer.refreshControls();

        // Pages are found by the tag "pager" plus their index, so current item 3 is tagged
        // "pager3"; if no view matches, no scale is reset.
        View v = viewer.pager.findViewWithTag("pager" + viewer.pager
                .getCurrentItem());

        if (null != v) {
            // Clears any zoom left on the current page by setting both scales back to 1.
            v.setScaleX(1f);
            v.setScaleY(1f);
        }

        ImageTransition transition = new ImageTransition(viewer, viewer
                .returnButton, 0L,
                viewer.getResources().getDrawable(R.drawable.ic_view_module_white));
        transition.start();
        viewer.returnButton.setContentDescription(viewer.getResources().getString(R.string
                .back_to_grid));

        // callback may be null; when present it runs last, after the mode and controls are
        // updated.
        if (null != callback) {
            callback.run();
        }
    }
}

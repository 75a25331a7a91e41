/*
 * Jumps the pager to the Integer page a loader delivers, without smooth scrolling, then enables
 * the previous and next buttons.
 */
package com.dalrolia.smallapp.viewer.video;

import android.content.Loader;

class PagerSelectListener implements Loader.OnLoadCompleteListener {
    final VideoViewer viewer;

    @Override
    public void onLoadComplete(Loader loader, Object data) {
        restorePosition(
                loader,
                (Integer) data);
    }

    PagerSelectListener(VideoViewer viewer) {
        this.viewer = viewer;
    }

    public void restorePosition(Loader loader, Integer data) {
        // The result must be non-null, since it is unboxed here.
        viewer.pager.setCurrentItem(data.intValue(), false);
        viewer.previousButton.setEnabled(true);
        viewer.nextButton.setEnabled(true);
    }
}

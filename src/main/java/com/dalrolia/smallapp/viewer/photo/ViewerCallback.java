package com.dalrolia.smallapp.viewer.photo;

import anim.grid.view.OnDropListener;

class ViewerCallback implements OnDropListener {
    final PhotoViewer viewer;

    ViewerCallback(PhotoViewer photoviewer) {
        viewer = photoviewer;
    }

    @Override
    public void onDrop() {
        // Resets the grid, re-enables pull-to-refresh, and saves the favourite order when only
        // favourites are shown.
        viewer.gridView.reset();
        viewer.swipeRefresh.setEnabled(true);
        if (viewer.favouritesOnly) {
            viewer.saveFavouriteOrder();
        }
    }
}

package com.dalrolia.smallapp.viewer.photo;

import a.a.a.q;

class ViewerCallback implements q {
    final PhotoViewer viewer;

    ViewerCallback(PhotoViewer photoviewer) {
        viewer = photoviewer;
    }

    @Override
    public void a() {
        // Resets the grid, re-enables pull-to-refresh, and reloads favourites when only favourites
        // are shown.
        viewer.gridView.reset();
        viewer.swipeRefresh.setEnabled(true);
        if (viewer.favouritesOnly) {
            viewer.saveFavouriteOrder();
        }
    }
}

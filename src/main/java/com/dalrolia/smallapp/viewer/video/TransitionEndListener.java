package com.dalrolia.smallapp.viewer.video;

class TransitionEndListener implements anim.grid.view.OnDropListener {

    final VideoViewer viewer;

    TransitionEndListener(VideoViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Restores the grid layout and re-enables pull-to-refresh. In the favourites view the new order
     * is saved.
     */
    @Override
    public void onDrop() {
        viewer.gridView.reset();
        viewer.swipeRefresh.setEnabled(true);
        if (viewer.favouritesOnly) {
            viewer.saveFavouriteOrder();
        }
    }
}

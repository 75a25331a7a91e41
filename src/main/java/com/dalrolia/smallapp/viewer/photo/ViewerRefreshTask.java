/*
 * Runnable that reloads the viewer's cursor each time it is run or posted.
 */
package com.dalrolia.smallapp.viewer.photo;

class ViewerRefreshTask implements Runnable {
    final PhotoViewer viewer;

    ViewerRefreshTask(final PhotoViewer photoViewer) {
        this.viewer = photoViewer;
    }

    @Override
    public void run() {
        this.viewer.reloadCursor();
    }
}

/*
 * Receives the folder cursor when a load finishes and passes it on to the media stage. Until the
 * folder spinner has a selection listener, it builds a new FolderLoader on the cursor and lets
 * that loader's result reach the viewer's media listener. MediaLoadListener installs that
 * selection listener after filling the folder list; from then on this class wraps the cursor in a
 * FolderCursor and calls the media listener directly.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.content.Loader;
import android.database.Cursor;
import android.widget.AdapterView.OnItemSelectedListener;

import com.dalrolia.smallapp.viewer.adapter.loader.FolderLoader;
import com.dalrolia.smallapp.viewer.adapter.media.FolderCursor;
import com.dalrolia.util.Logger;

class FolderLoadListener implements Loader.OnLoadCompleteListener {
    final PhotoViewer viewer;

    FolderLoadListener(PhotoViewer photoviewer) {
        viewer = photoviewer;
    }

    @Override
    public void onLoadComplete(Loader loader, Object obj) {
        updateFolderCursor(loader, (Cursor) obj);
    }

    public void updateFolderCursor(Loader loader, Cursor cursor) {
        Logger.log("CURSORL: Refresh is Completed");
        OnItemSelectedListener listener = viewer.folderSpinner.getOnItemSelectedListener();
        if (listener == null) {
            // Any earlier loader is unregistered, stopped, abandoned and reset first, so it no
            // longer delivers results to the shared media listener.
            if (viewer.mediaLoader != null) {
                viewer.mediaLoader.unregisterListener(viewer.mediaLoaderListener);
                viewer.mediaLoader.stopLoading();
                viewer.mediaLoader.abandon();
                viewer.mediaLoader.reset();
                viewer.mediaLoader = null;
            }
            viewer.mediaLoader = new FolderLoader(viewer.getApplicationContext(), cursor);
            viewer.mediaLoader.registerListener(2, viewer.mediaLoaderListener);
            viewer.mediaLoader.startLoading();
        } else {
            viewer.mediaLoaderListener.updateMediaCursor(null, new FolderCursor(cursor, null));
        }
        Logger.log("CURSORL: Refresh is Completed and Finished");
    }
}

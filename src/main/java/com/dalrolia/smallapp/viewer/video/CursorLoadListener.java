package com.dalrolia.smallapp.viewer.video;

import android.content.Loader;
import android.database.Cursor;

import com.dalrolia.smallapp.viewer.adapter.media.FolderCursor;
import com.dalrolia.smallapp.viewer.adapter.loader.FolderLoader;
import com.dalrolia.util.Logger;

class CursorLoadListener implements Loader.OnLoadCompleteListener<Cursor> {
    final VideoViewer viewer;

    CursorLoadListener(final VideoViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Starts a new folder loader for the cursor, or hands the cursor straight to the folder
     * listener once the folder view has a selection listener.
     *
     * @param loader the loader that completed.
     * @param cursor the loaded cursor.
     */
    @Override
    public void onLoadComplete(final Loader<Cursor> loader, final Cursor cursor) {
        Logger.debug("CURSORL: Refresh is Completed");

        // With no selection listener on folderSpinner yet, folder data is rebuilt by a fresh
        // FolderLoader. The old loader is torn down first, so its results stop reaching
        // mediaLoaderListener.
        if (null == viewer.folderSpinner.getOnItemSelectedListener()) {
            if (null != viewer.activeLoader) {
                viewer.activeLoader.unregisterListener(viewer.mediaLoaderListener);
                viewer.activeLoader.stopLoading();
                viewer.activeLoader.abandon();
                viewer.activeLoader.reset();

                viewer.activeLoader = null;
            }

            // The new loader reads this cursor. Id 2 keeps it apart from the media loader's id 1.
            viewer.activeLoader = new FolderLoader(viewer.getApplicationContext(), cursor);

            viewer.activeLoader.registerListener(2, viewer.mediaLoaderListener);
            viewer.activeLoader.startLoading();
        } else {
            // Otherwise the cursor is wrapped and delivered at once with a null loader.
            viewer.mediaLoaderListener.populateAdapters(null, new FolderCursor(cursor, null));
        }

        Logger.debug("CURSORL: Refresh is Completed and Finished");
    }
}

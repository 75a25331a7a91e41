/*
 * Parses a stored URI string and starts playback at the saved seek position. It then replaces the
 * viewer's search loader with one built from the pager's adapter and that URI, and registers the
 * viewer's search listener before starting the load.
 */
package com.dalrolia.smallapp.viewer.video;

import android.net.Uri;

import com.dalrolia.smallapp.viewer.adapter.CursorPagerAdapter;
import com.dalrolia.smallapp.viewer.video.loader.SearchLoader;

/**
 * Runnable to let the viewer load and play a URI and start a search loader for it.
 */
class LoadUriRunnable implements Runnable {
    final ViewerReceiver receiver;
    private final String uriString;
    private final int seekPos;

    LoadUriRunnable(ViewerReceiver receiver, String uriString, int seekPos) {
        this.receiver = receiver;
        this.uriString = uriString;
        this.seekPos = seekPos;
    }

    @Override
    public void run() {
        Uri uri = Uri.parse(uriString);
        receiver.viewer.playMedia(uri, seekPos, true);
        // Both skip buttons are disabled right after playback starts, and this runnable never
        // turns them back on.
        receiver.viewer.nextButton.setEnabled(false);
        receiver.viewer.previousButton.setEnabled(false);
        receiver.viewer.searchLoader = new SearchLoader(receiver.viewer, (CursorPagerAdapter) receiver.viewer.pager.getAdapter(), uri);
        // The listener is registered before startLoading so that results produced by this load
        // reach searchListener.
        receiver.viewer.searchLoader.registerListener(VideoViewer.LOADER_ID, receiver.viewer.searchListener);
        receiver.viewer.searchLoader.startLoading();
    }
}

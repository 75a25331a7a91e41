/*
 * Asks the system media scanner to index one file. connect opens the connection, the connected
 * callback submits the path and MIME type, and the completion callback disconnects. Nothing is
 * scanned until connect is called after construction.
 */
package com.dalrolia.smallapp.viewer.task;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.dalrolia.util.Logger;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection scanner;

    private String path, mimeType;

    public MediaScanner(Context context, String path, String mimeType) {
        this.path = path;
        this.mimeType = mimeType;
        scanner = new MediaScannerConnection(context, this);
    }

    public void connect() {
        scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        scanner.scanFile(path, mimeType);

        // Logged when the scan is requested, not when it finishes.
        Logger.debug("media file scanned: " + path);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        scanner.disconnect();
    }

}

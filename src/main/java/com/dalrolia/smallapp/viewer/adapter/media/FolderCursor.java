/*
 * Carries the scanned cursor and the folder list built from it together, as one loader result.
 */
package com.dalrolia.smallapp.viewer.adapter.media;

import android.database.Cursor;

import com.dalrolia.smallapp.viewer.task.UriList;

public class FolderCursor  {
    public Cursor cursor;
    public UriList folders;

    public FolderCursor(Cursor cursor, UriList folders) {
        this.cursor = cursor;
        this.folders = folders;
    }
}

/*
 * Holds a base uri, an optional row id and a list position. buildUri appends the id as the last
 * path segment, so a base ending in media with id 42 gives .../media/42.
 */
package com.dalrolia.smallapp.viewer.adapter.media;

import android.net.Uri;

public class ContentUriRef {
    /**
     * -1 marks that there is no id; buildUri then returns the base uri unchanged.
     */
    private long id = -1;
    private long position = 0;
    private Uri baseUri = null;

    public ContentUriRef(Uri baseUri, int position) {
        this.baseUri = baseUri;
        this.position = position;
    }

    public ContentUriRef(Uri baseUri, long id, int position) {
        this.baseUri = baseUri;
        this.id = id;
        this.position = position;
    }

    public Uri buildUri() {
        if (id == -1) {
            return baseUri;
        }

        return Uri.withAppendedPath(baseUri, String.valueOf(id));
    }

    public long getPosition() {
        return position;
    }

    public long getId() {
        return id;
    }

    public Uri getBaseUri() {
        return baseUri;
    }
}

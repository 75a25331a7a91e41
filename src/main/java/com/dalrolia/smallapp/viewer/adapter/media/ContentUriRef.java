package com.dalrolia.smallapp.viewer.adapter.media;

import android.net.Uri;

/**
 * An id of -1 means no id, and buildUri then returns the base Uri unchanged.
 */
public class ContentUriRef {
    private long id = -1;
    private long kind = 0;
    private Uri baseUri = null;

    public ContentUriRef(Uri baseUri, int kind) {
        this.baseUri = baseUri;
        this.kind = kind;
    }

    public ContentUriRef(Uri baseUri, long id, int kind) {
        this.baseUri = baseUri;
        this.id = id;
        this.kind = kind;
    }

    public Uri buildUri() {
        if (id == -1) {
            return baseUri;
        }

        // A base ending in "media" with id 42 gives "media/42".
        return Uri.withAppendedPath(baseUri, String.valueOf(id));
    }

    public long getKind() {
        return kind;
    }

    public long getId() {
        return id;
    }

    public Uri getBaseUri() {
        return baseUri;
    }
}

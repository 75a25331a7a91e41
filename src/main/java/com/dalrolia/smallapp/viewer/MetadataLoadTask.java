/*
 * Loads the owner's media metadata through ContextAsyncTask. buildResult calls
 * PlaybackService.loadMetadata, and onResult casts the result to MediaMetadataCompat and passes it
 * to updateMetadata, which stores it and refreshes the session and notification.
 */
package com.dalrolia.smallapp.viewer;

import android.content.Context;

import com.dalrolia.util.ContextAsyncTask;

class MetadataLoadTask extends ContextAsyncTask {

    final PlaybackService owner;

    MetadataLoadTask(PlaybackService owner, Context context) {
        super(context);
        this.owner= owner;
    }

    @Override
    public void onResult(Object in) {
        applyMetadata((android.support.v4.media.MediaMetadataCompat) in);
    }

    @Override
    public Object buildResult(Context mContext) {
        return loadMetadata(mContext);
    }

    public android.support.v4.media.MediaMetadataCompat loadMetadata(Context mContext) {
        return this.owner.loadMetadata();
    }

    public void applyMetadata(android.support.v4.media.MediaMetadataCompat metadata) {
        this.owner.updateMetadata(metadata);
    }
}

package com.dalrolia.smallapp.viewer;

import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import com.dalrolia.smallapp.viewer.receiver.MediaButtonReceiver;

/**
 * Media session callback: media buttons that reach the session go to the viewers the same way as
 * those from the notification.
 */
class MediaSessionCallback extends MediaSessionCompat.Callback {

    final PlaybackService owner;

    MediaSessionCallback(PlaybackService owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        new MediaButtonReceiver().onReceive(owner.getApplicationContext(), mediaButtonEvent);
        return true;
    }
}

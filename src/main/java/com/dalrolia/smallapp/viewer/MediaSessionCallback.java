/*
 * Routes media session input to the viewers. Media button intents go to MediaButtonReceiver, which
 * rebroadcasts their key event locally. Play, pause, next and previous are turned into media key
 * intents that take the same path.
 */
package com.dalrolia.smallapp.viewer;

import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.dalrolia.smallapp.viewer.receiver.MediaButtonReceiver;

/**
 * Media session callback: media buttons and transport controls that reach the session go to the viewers the same way as
 * those from the notification.
 */
class MediaSessionCallback extends MediaSessionCompat.Callback {

    final PlaybackService owner;

    MediaSessionCallback(PlaybackService owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        // A new receiver is made for each event and given the application context.
        new MediaButtonReceiver().onReceive(owner.getApplicationContext(), mediaButtonEvent);
        // Returning true marks the event as handled, so the session's default media button
        // handling does not run.
        return true;
    }

    @Override
    public void onPlay() {
        sendKey(KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    @Override
    public void onPause() {
        sendKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    @Override
    public void onSkipToNext() {
        sendKey(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    @Override
    public void onSkipToPrevious() {
        sendKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    /**
     * Each control sends one ACTION_DOWN key event through onMediaButtonEvent, so it reaches the
     * viewers by the same receiver path as a button press.
     */
    private void sendKey(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        onMediaButtonEvent(intent);
    }
}

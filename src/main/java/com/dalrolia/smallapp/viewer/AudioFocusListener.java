/*
 * Relays system audio focus changes to its PlaybackService owner. Every gain code resumes playback
 * and then calls onFocusRestored. A loss that allows ducking calls onDucked. A full or transient
 * loss pauses playback, but only while the owner holds a media session. Any other code is ignored.
 * The owner keeps one instance and passes that same object to both requestAudioFocus and
 * abandonAudioFocus.
 */
package com.dalrolia.smallapp.viewer;

import android.media.AudioManager;

import com.dalrolia.util.Logger;

/**
 * Created in requestAudioFocus and dropped in releaseAudioFocus.
 */
class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    final PlaybackService owner;

    AudioFocusListener(PlaybackService service) {
        this.owner = service;
    }

    /**
     * Listen to audio focus change
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.debug("DUCK: Audio Focus change " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                this.owner.resumePlayback();
                this.owner.onFocusRestored();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                this.owner.onDucked();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (this.owner.mediaSession != null) {
                    this.owner.pausePlayback();
                }
                break;

            default:
                break;
        }
    }
}

package com.d.a.a.player.media;

import android.os.Handler;

/**
 * The clock of media without audio, where no audio renderer keeps the time.
 */
public class PlaybackClock extends PlaybackControl {
    public PlaybackClock(Handler player) {
    }
}

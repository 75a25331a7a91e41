package com.d.a.a.player.media;

import android.media.MediaFormat;
import android.os.Handler;

/**
 * The video renderer while there is no surface: frames are decoded and timed but not shown.
 */
public class SimpleVideoRenderer extends VideoRenderer {
    public SimpleVideoRenderer(MediaFormat format, BaseRenderer source, PlaybackControl clock, Handler player) {
        super(format, source, null, clock, player, null, 0, null);
    }
}

package com.media.sdk.core;

/**
 * Describes one variant of a track.
 */
public class TrackDescriptor {
    public final int bitrate;

    public TrackDescriptor(int bitrate) {
        this.bitrate = bitrate;
    }
}

/*
 * Describes a video variant of a track: the bitrate, kept by TrackDescriptor, plus picture width,
 * height and frame rate.
 */
package com.media.sdk.core;

public class VideoDescriptor extends TrackDescriptor {
    public final int width;
    public final int height;
    public final float frameRate;

    public VideoDescriptor(int bitrate, int width, int height, float frameRate) {
        super(bitrate);
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}

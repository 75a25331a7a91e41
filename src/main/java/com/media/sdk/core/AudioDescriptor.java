/*
 * Describes an audio variant of a track: the bitrate, kept by TrackDescriptor, plus channel count,
 * language and sample rate.
 */
package com.media.sdk.core;

public class AudioDescriptor extends TrackDescriptor {
    public final int channelCount;
    public final String language;
    public final int sampleRate;

    public AudioDescriptor(int bitrate, int channelCount, String language, int sampleRate) {
        super(bitrate);
        this.channelCount = channelCount;
        this.language = language;
        this.sampleRate = sampleRate;
    }
}

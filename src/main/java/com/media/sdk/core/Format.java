package com.media.sdk.core;

/**
 * A track as a source lists it: its type, MIME type, duration, language and variants.
 */
public class Format {
    private final TrackType type;
    private final String mimeType;
    public final long durationUs;
    public final String language;
    public final TrackDescriptor[] descriptors;

    public Format(TrackType type, String mimeType, long durationUs, String language, TrackDescriptor[] descriptors) {
        this.type = type;
        this.mimeType = mimeType;
        this.durationUs = durationUs;
        this.language = language;
        this.descriptors = descriptors;
    }

    public TrackType getType() {
        return this.type;
    }

    public String getMimeType() {
        return this.mimeType;
    }
}

package com.media.sdk.core;

/**
 * What a streaming source plays now: the bandwidth estimate, the title and the id of the video
 * representation being loaded.
 */
public class DataSource {
    public final int bitrate;
    public final String title;
    public final String representationId;

    public DataSource(int bitrate, String title, String representationId) {
        this.bitrate = bitrate;
        this.title = title;
        this.representationId = representationId;
    }
}

package com.media.sdk.core;

/**
 * An event of the device's DRM for the played media: the event type and its extra value.
 */
public class MediaEvent {
    public final int type;
    public final int extra;

    public MediaEvent(int type, int extra) {
        this.type = type;
        this.extra = extra;
    }
}

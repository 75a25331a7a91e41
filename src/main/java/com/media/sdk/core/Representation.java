package com.media.sdk.core;

/**
 * One encoding of a track of a DASH presentation.
 */
public class Representation {
    public final String id;
    /** Bits per second. */
    public final int bandwidth;
    /** Index of the adaptation set (the track) the representation belongs to. */
    public final int adaptationSet;

    public Representation(String id, int bandwidth, int adaptationSet) {
        this.id = id;
        this.bandwidth = bandwidth;
        this.adaptationSet = adaptationSet;
    }
}

package com.media.sdk.core;

/**
 * Kind of a media track. UNKNOWN stays last: arrays indexed by type are sized by its ordinal.
 */
public enum TrackType {
    AUDIO,
    VIDEO,
    SUBTITLE,
    UNKNOWN
}

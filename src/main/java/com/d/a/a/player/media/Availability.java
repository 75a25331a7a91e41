package com.d.a.a.player.media;

/**
 * Whether a byte range of a DataReader can be read now.
 */
public enum Availability {
    /** The bytes are loaded, or can be read at once. */
    AVAILABLE,
    /** The bytes are on their way; reading now would wait. */
    IN_FUTURE,
    /** The bytes will not come unless the reader is moved there (requestPosition). */
    NOT_AVAILABLE
}

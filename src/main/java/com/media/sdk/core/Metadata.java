package com.media.sdk.core;

/**
 * Read access to the key/value parameters of a source or track.
 */
public interface Metadata {
    int getInt(String key);

    String getString(String key);

    byte[] getBytes(String key);

    boolean has(String key);
}

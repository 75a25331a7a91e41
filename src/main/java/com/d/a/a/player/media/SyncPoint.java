package com.d.a.a.player.media;

/**
 * Temporary sync-point for source
 */
public class SyncPoint {
    long timeUs;
    long offset;

    protected SyncPoint() {
    }
}

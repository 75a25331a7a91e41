package com.d.a.a.player.media;

/**
 * Track descriptor size
 */
class TrackSize {
    public int width = 0;
    public int height = 0;
}

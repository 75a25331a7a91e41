/*
 * Seek index entry: Track.seekTo reads timeTicks, byteOffset and skipCount.
 */
package com.d.a.a.player.media;

class IndexEntry {
    long
            timeTicks,
            byteOffset,
            skipCount;

    IndexEntry() {
        timeTicks = 0;
        byteOffset = 0;
        skipCount = 0;
    }
}

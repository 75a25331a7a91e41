/*
 * One queued fragment sample: its byte offset and size in the data source, its duration in track
 * ticks, and timeOffset ticks added to its decode time.
 */
package com.d.a.a.player.media;

public class SampleEntry {
    public int duration;
    public int size;
    public long offset;
    public int timeOffset;

    public SampleEntry() {
        duration = 0;
        size = 0;
        timeOffset = 0;
        offset = 0;
    }

    @Override
    public String toString() {
        return "offset = " + offset + ", size = " + size + ", duration = " + duration;
    }
}

package com.media.sdk.core.player.sample.queue;

import com.d.a.a.player.media.SampleHolder;

import java.util.ArrayDeque;

/**
 * Queue of the samples of one track, filled by a reading thread and polled by the player.
 * While seeking, added samples are dropped.
 */
public class TrackBuffer {
    private final ArrayDeque<SampleHolder> samples = new ArrayDeque<>();
    private boolean seeking;

    public synchronized void add(SampleHolder sample) {
        if (!this.seeking) {
            this.samples.add(sample);
        }
    }

    /**
     * Returns the oldest sample, or null when the queue is empty.
     */
    public synchronized SampleHolder poll() {
        return this.samples.poll();
    }

    public synchronized boolean hasSamples() {
        return !this.samples.isEmpty();
    }

    public synchronized void flush() {
        this.samples.clear();
    }

    public synchronized void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    /**
     * Time span from the first to the last queued sample. End markers (status != 0) do not count.
     */
    public synchronized long getQueuedDurationUs() {
        long first = -1;
        long last = -1;
        for (SampleHolder sample : this.samples) {
            if (sample.status == 0) {
                if (first == -1) {
                    first = sample.timeUs;
                }
                last = sample.timeUs;
            }
        }
        return last - first;
    }
}

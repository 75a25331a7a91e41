package com.media.sdk.core.player.sample.queue;

import android.media.MediaFormat;

import com.d.a.a.player.media.SampleHolder;

import java.util.ArrayDeque;

/**
 * Queue of the samples of one track, filled by a reading thread and polled by the player.
 * While seeking, added samples are dropped. After the samples, a result set by the reading
 * thread (NOTHING_READ at the end, ERROR on a failure) is handed out.
 */
public class TrackBuffer {
    private final ArrayDeque<SampleHolder> samples = new ArrayDeque<>();
    private boolean seeking;
    private MediaFormat format;
    private long bufferedEndUs = -1;

    public synchronized void add(SampleHolder sample) {
        if (!this.seeking) {
            this.samples.add(sample);
            if (sample.status == 0) {
                this.bufferedEndUs = sample.timeUs;
            }
        }
    }

    public void setResult(SampleHolder result) {
        add(result);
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
        this.bufferedEndUs = -1;
    }

    /**
     * Time of the last sample added since the last flush, or -1.
     */
    public synchronized long getBufferedEndUs() {
        return this.bufferedEndUs;
    }

    public synchronized MediaFormat getFormat() {
        return this.format;
    }

    public synchronized void setFormat(MediaFormat format) {
        this.format = format;
    }

    public synchronized int getQueuedBytes() {
        int bytes = 0;
        for (SampleHolder sample : this.samples) {
            bytes += sample.size;
        }
        return bytes;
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

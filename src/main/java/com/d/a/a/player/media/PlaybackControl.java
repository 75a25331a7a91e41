/*
 * Keeps the media time as a base time plus the real time elapsed since a base instant, scaled by
 * speed. seekTo, setPlaybackSpeed and pause fold the elapsed time into the base first, so the
 * position never jumps.
 */
package com.d.a.a.player.media;

import android.os.SystemClock;

/**
 * The playback clock: the media time, which runs at the playback speed while started. The
 * renderers show and play their samples by it.
 */
public class PlaybackControl {
    private long baseTimeUs;
    private long baseRealtimeMs;
    private float speed = 1.0f;
    private boolean running;

    public synchronized void seekTo(long timeUs) {
        this.baseTimeUs = timeUs;
        this.baseRealtimeMs = SystemClock.elapsedRealtime();
    }

    /**
     * Folding first keeps the time already played at the old speed.
     */
    public synchronized void setPlaybackSpeed(float speed) {
        seekTo(getPositionUs());
        this.speed = speed;
    }

    public synchronized void start() {
        if (!this.running) {
            // Moving the base instant stops paused time from counting.
            this.baseRealtimeMs = SystemClock.elapsedRealtime();
            this.running = true;
        }
    }

    public synchronized void pause() {
        seekTo(getPositionUs());
        this.running = false;
    }

    public void release() {
        pause();
    }

    public synchronized long getPositionUs() {
        // E.g. base 5000000 µs, 200 ms elapsed at speed 1.5 gives 5000000 + 300000 = 5300000 µs.
        return this.running ? this.baseTimeUs + (long) ((SystemClock.elapsedRealtime() - this.baseRealtimeMs) * 1000 * this.speed) : this.baseTimeUs;
    }

    public synchronized boolean isRunning() {
        return this.running;
    }
}

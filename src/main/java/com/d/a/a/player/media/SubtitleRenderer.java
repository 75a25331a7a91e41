package com.d.a.a.player.media;

import android.os.Handler;

import com.media.sdk.core.SubtitleTrack;
import com.media.sdk.core.TrackType;

import java.nio.charset.StandardCharsets;

/**
 * Reads the subtitle track on a thread of its own and sends each line to the player handler when
 * the clock reaches its time, as message 11 with arg1 3 and a SubtitleTrack. A sample is a 3GPP
 * timed text: a 16-bit length, then the UTF-8 text.
 */
public class SubtitleRenderer implements Runnable {
    private final BaseRenderer source;
    private final PlaybackControl clock;
    private final Handler player;
    private SampleHolder pending;
    private boolean started;
    private volatile boolean released;

    public SubtitleRenderer(BaseRenderer source, PlaybackControl clock, Handler player) {
        this.source = source;
        this.clock = clock;
        this.player = player;
        new Thread(this, "SubtitleRenderer").start();
    }

    @Override
    public void run() {
        while (!this.released) {
            synchronized (this) {
                if (this.started) {
                    step();
                }
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void step() {
        if (this.pending == null) {
            SampleHolder sample = this.source.readSample(TrackType.SUBTITLE);
            if (sample != null && sample.status == 0 && sample.size >= 2) {
                this.pending = sample;
            }
        }
        if (this.pending != null && this.pending.timeUs <= this.clock.getPositionUs()) {
            int length = Math.min(((this.pending.data[0] & 0xFF) << 8) | (this.pending.data[1] & 0xFF), this.pending.size - 2);
            String text = new String(this.pending.data, 2, length, StandardCharsets.UTF_8);
            SubtitleTrack line = new SubtitleTrack(this.source.getSelectedTrackIndex(TrackType.SUBTITLE), text, (int) (this.pending.durationUs / 1000));
            this.player.obtainMessage(11, 3, 0, line).sendToTarget();
            this.pending = null;
        }
    }

    public synchronized void start() {
        this.started = true;
    }

    public synchronized void pause() {
        this.started = false;
    }

    public synchronized void flush() {
        this.pending = null;
    }

    public void release() {
        this.released = true;
    }
}

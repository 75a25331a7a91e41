package com.d.a.a.player.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import com.media.sdk.core.TrackType;
import com.media.sdk.core.player.drm.CryptoProvider;

import java.util.HashMap;

/**
 * Decodes the video track on a thread of its own and shows each frame on the surface when the
 * clock reaches its time. It decodes ahead from the start, and shows frames once started. Reports
 * to the player handler as message 11: arg1 2 at the end, 4 a new frame size (data "widt",
 * "heig"), 6 the position (arg2 ms) when no audio keeps the time, 9 the first frame after a seek
 * (arg2 ms), -1 an error (arg2 the code).
 */
public class VideoRenderer implements Runnable {
    private final PlaybackControl clock;
    private final Handler player;
    private final boolean hasSurface;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private SampleDecoder decoder;
    private Thread thread;
    private int outputIndex = -1;
    private boolean outputEnded;
    private boolean endReported;
    private boolean started;
    private boolean feeding = true;
    private boolean seekPending;
    private int width;
    private int height;
    private volatile boolean released;

    public VideoRenderer(MediaFormat format, BaseRenderer source, Surface surface, PlaybackControl clock, Handler player, CryptoProvider crypto, int scalingMode, HashMap sources) {
        this.clock = clock;
        this.player = player;
        this.hasSurface = surface != null;
        this.width = format.getInteger(MediaFormat.KEY_WIDTH);
        this.height = format.getInteger(MediaFormat.KEY_HEIGHT);
        try {
            this.decoder = new SampleDecoder(format, source, TrackType.VIDEO, surface, crypto, player);
            if (surface != null) {
                this.decoder.codec.setVideoScalingMode(scalingMode);
            }
            this.thread = new Thread(this, "VideoRenderer");
            this.thread.start();
        } catch (Exception e) {
            player.obtainMessage(11, -1, MediaPlayer.MEDIA_ERROR_UNSUPPORTED).sendToTarget();
        }
    }

    @Override
    public void run() {
        while (!this.released) {
            synchronized (this) {
                try {
                    if (!this.released) {
                        step();
                    }
                } catch (RuntimeException e) {
                    // The decoder failed on the data: reported as malformed media.
                    this.player.obtainMessage(11, -1, MediaPlayer.MEDIA_ERROR_MALFORMED).sendToTarget();
                    return;
                }
            }
            try {
                Thread.sleep(2L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void step() {
        if (this.feeding) {
            this.decoder.feed();
        }
        if (this.outputIndex < 0 && !this.outputEnded) {
            int index = this.decoder.codec.dequeueOutputBuffer(this.info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = this.decoder.codec.getOutputFormat();
                if (format.containsKey(MediaFormat.KEY_WIDTH) && (format.getInteger(MediaFormat.KEY_WIDTH) != this.width || format.getInteger(MediaFormat.KEY_HEIGHT) != this.height)) {
                    this.width = format.getInteger(MediaFormat.KEY_WIDTH);
                    this.height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    Message size = this.player.obtainMessage(11, 4, 0);
                    Bundle data = new Bundle();
                    data.putInt("widt", this.width);
                    data.putInt("heig", this.height);
                    size.setData(data);
                    size.sendToTarget();
                }
            } else if (index >= 0 && (this.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                this.decoder.codec.releaseOutputBuffer(index, false);
                this.outputEnded = true;
            } else if (index >= 0) {
                this.outputIndex = index;
            }
        }
        if (!this.started) {
            return;
        }
        if (this.outputIndex >= 0 && this.info.presentationTimeUs <= this.clock.getPositionUs()) {
            this.decoder.codec.releaseOutputBuffer(this.outputIndex, this.hasSurface);
            this.outputIndex = -1;
            int timeMs = (int) (this.info.presentationTimeUs / 1000);
            if (this.seekPending) {
                this.seekPending = false;
                this.player.obtainMessage(11, 9, timeMs).sendToTarget();
            }
            if (this.clock instanceof PlaybackClock) {
                this.player.obtainMessage(11, 6, timeMs).sendToTarget();
            }
        } else if (this.outputEnded && !this.endReported) {
            this.endReported = true;
            if (this.seekPending) {
                this.seekPending = false;
                this.player.obtainMessage(11, 9, (int) (this.clock.getPositionUs() / 1000)).sendToTarget();
            }
            this.player.obtainMessage(11, 2, 0).sendToTarget();
        }
    }

    /**
     * Whether a frame is decoded and waits to be shown, or the track has ended.
     */
    public synchronized boolean isReady() {
        return this.decoder != null && (this.outputIndex >= 0 || this.outputEnded);
    }

    public synchronized void start() {
        this.started = true;
        this.feeding = true;
    }

    public synchronized void pause() {
        this.started = false;
    }

    /**
     * Drops what is decoded and stops reading until the next start, as the source seeks.
     */
    public synchronized void flush() {
        if (this.decoder != null) {
            this.decoder.flush();
        }
        this.outputIndex = -1;
        this.outputEnded = false;
        this.endReported = false;
        this.feeding = false;
    }

    /**
     * The next frame shown completes a seek.
     */
    public synchronized void onSeek() {
        this.seekPending = true;
    }

    public synchronized void setWidth(int width) {
        this.width = width;
    }

    public synchronized void setHeight(int height) {
        this.height = height;
    }

    /**
     * The clock keeps the speed; frames are shown by it.
     */
    public void setPlaybackSpeed(float speed) {
    }

    public synchronized void setScalingMode(int scalingMode) {
        if (this.decoder != null && this.hasSurface) {
            this.decoder.codec.setVideoScalingMode(scalingMode);
        }
    }

    public void release() {
        this.released = true;
        synchronized (this) {
            if (this.decoder != null) {
                this.decoder.release();
            }
        }
    }
}

package com.d.a.a.player.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;

import com.media.sdk.core.TrackType;
import com.media.sdk.core.player.drm.CryptoProvider;

import java.nio.ByteBuffer;

/**
 * Decodes the audio track on a thread of its own and plays it through an AudioTrack of the
 * player's audio session. It is the clock while there is audio: decoded audio is written as the
 * clock nears its time. Reports to the player handler as message 11: arg1 1 at the end, 6 the
 * clock's position as audio is written (arg2 ms), 7 the first audio after a flush, -1 an error (arg2 the code).
 */
public class AudioRenderer extends PlaybackControl implements Runnable {
    /** How far ahead of the clock decoded audio goes to the AudioTrack. */
    private static final long WRITE_AHEAD_US = 200000L;

    private final Handler player;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private SampleDecoder decoder;
    private AudioTrack audioTrack;
    private int outputIndex = -1;
    private boolean outputEnded;
    private boolean endReported;
    private boolean flushed;
    private volatile boolean released;

    public AudioRenderer(MediaFormat format, BaseRenderer source, int sessionId, Handler player, CryptoProvider crypto) {
        this.player = player;
        try {
            this.decoder = new SampleDecoder(format, source, TrackType.AUDIO, null, crypto, player);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
            this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM, sessionId);
            new Thread(this, "AudioRenderer").start();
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
        this.decoder.feed();
        if (this.outputIndex < 0 && !this.outputEnded) {
            int index = this.decoder.codec.dequeueOutputBuffer(this.info, 0);
            if (index >= 0 && (this.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                this.decoder.codec.releaseOutputBuffer(index, false);
                this.outputEnded = true;
            } else if (index >= 0) {
                this.outputIndex = index;
            }
        }
        if (!isRunning()) {
            return;
        }
        if (this.outputIndex >= 0 && this.info.presentationTimeUs <= getPositionUs() + WRITE_AHEAD_US) {
            ByteBuffer output = this.decoder.codec.getOutputBuffer(this.outputIndex);
            byte[] pcm = new byte[this.info.size];
            output.position(this.info.offset);
            output.get(pcm);
            this.audioTrack.write(pcm, 0, pcm.length);
            this.decoder.codec.releaseOutputBuffer(this.outputIndex, false);
            this.outputIndex = -1;
            if (this.flushed) {
                this.flushed = false;
                this.player.obtainMessage(11, 7, 0).sendToTarget();
            }
            this.player.obtainMessage(11, 6, (int) (getPositionUs() / 1000)).sendToTarget();
        } else if (this.outputEnded && !this.endReported) {
            this.endReported = true;
            this.player.obtainMessage(11, 1, 0).sendToTarget();
        }
    }

    /**
     * Whether decoded audio waits to be played, or the track has ended.
     */
    public synchronized boolean isReady() {
        return this.decoder != null && (this.outputIndex >= 0 || this.outputEnded);
    }

    public synchronized void setVolume(float left, float right) {
        if (this.audioTrack != null) {
            this.audioTrack.setStereoVolume(left, right);
        }
    }

    @Override
    public synchronized void start() {
        super.start();
        if (this.audioTrack != null) {
            this.audioTrack.play();
        }
    }

    @Override
    public synchronized void pause() {
        super.pause();
        if (this.audioTrack != null) {
            this.audioTrack.pause();
        }
    }

    /**
     * Drops what is decoded and played ahead, as the source seeks.
     */
    public synchronized void flush() {
        if (this.decoder != null) {
            this.decoder.flush();
            this.audioTrack.flush();
        }
        this.outputIndex = -1;
        this.outputEnded = false;
        this.endReported = false;
        this.flushed = true;
    }

    /**
     * The player releases it twice, as renderer and as clock; the second time does nothing.
     */
    @Override
    public synchronized void release() {
        if (!this.released) {
            this.released = true;
            super.release();
            if (this.decoder != null) {
                this.decoder.release();
                this.audioTrack.release();
            }
        }
    }
}

package com.d.a.a.player.media;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Surface;

import com.media.sdk.core.TrackType;
import com.media.sdk.core.player.drm.CryptoProvider;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The device's decoder for one track of a source, fed with the track's samples. Read errors go to
 * the player handler as message 11 with arg1 -1 and the error code in arg2.
 */
class SampleDecoder {
    final MediaCodec codec;
    private final BaseRenderer source;
    private final TrackType type;
    private final Handler player;
    private int inputIndex = -1;
    private boolean inputEnded;

    SampleDecoder(MediaFormat format, BaseRenderer source, TrackType type, Surface surface, CryptoProvider crypto, Handler player) throws IOException {
        this.source = source;
        this.type = type;
        this.player = player;
        String mime = format.getString(MediaFormat.KEY_MIME);
        MediaCrypto mediaCrypto = crypto == null ? null : crypto.getMediaCrypto();
        boolean secure = mediaCrypto != null && mediaCrypto.requiresSecureDecoderComponent(mime);
        this.codec = MediaCodec.createByCodecName(DecoderSelector.selectDecoder(mime, secure, null));
        this.codec.configure(format, surface, mediaCrypto, 0);
        this.codec.start();
    }

    /**
     * Queues the track's next sample, or the end of stream after its last one. A sample that is
     * not there yet is asked for again at the next call.
     */
    void feed() {
        if (this.inputEnded) {
            return;
        }
        if (this.inputIndex < 0) {
            this.inputIndex = this.codec.dequeueInputBuffer(0);
            if (this.inputIndex < 0) {
                return;
            }
        }
        SampleHolder sample = this.source.readSample(this.type);
        if (sample == null || sample.status == SampleHolder.FORMAT_READ.status) {
            return;
        }
        if (sample.status == SampleHolder.NOTHING_READ.status) {
            this.codec.queueInputBuffer(this.inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            this.inputEnded = true;
        } else if (sample.status != 0) {
            this.inputEnded = true;
            this.player.obtainMessage(11, -1, MediaPlayer.MEDIA_ERROR_MALFORMED).sendToTarget();
            return;
        } else {
            ByteBuffer input = this.codec.getInputBuffer(this.inputIndex);
            input.clear();
            input.put(sample.data, 0, sample.size);
            int flags = sample.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            if (sample.cryptoInfo != null) {
                this.codec.queueSecureInputBuffer(this.inputIndex, 0, sample.cryptoInfo, sample.timeUs, flags);
            } else {
                this.codec.queueInputBuffer(this.inputIndex, 0, sample.size, sample.timeUs, flags);
            }
        }
        this.inputIndex = -1;
    }

    void flush() {
        this.codec.flush();
        this.inputIndex = -1;
        this.inputEnded = false;
    }

    void release() {
        this.codec.stop();
        this.codec.release();
    }
}

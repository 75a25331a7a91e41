package com.d.a.a.player.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

/**
 * Holds sample data, meta data and encryption data.
 */
public class SampleHolder {
    public static final SampleHolder ERROR = new SampleHolder(-2);
    public static final SampleHolder NOTHING_READ = new SampleHolder(-1);
    public static final SampleHolder FORMAT_READ = new SampleHolder(-3);

    public int status;
    /**
     * The sample data, or null if the sample data has not been written yet.
     */
    public byte[] data;
    /**
     * The size of the holder's sample data, in bytes.
     */
    public int size;
    /**
     * The time of the sample in microseconds.
     */
    public long timeUs;
    public boolean keyFrame = false;
    public MediaFormat format;
    /**
     * Encryption info of the sample, or null for a clear sample.
     */
    public MediaCodec.CryptoInfo cryptoInfo;
    public int trackIndex;
    public long durationUs;

    /**
     * Constructs an instance.
     */
    public SampleHolder() {
    }

    public SampleHolder(int status) {
        this.status = status;
    }
}

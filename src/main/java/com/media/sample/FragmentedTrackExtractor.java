/*
 * Turns fragment chunks from a DataReader into timed samples, some of them encrypted. start reads
 * the first chunk, which must be a fragment, and hands it to the inherited container parser. The
 * run parser then queues one SampleEntry per sample, holding its absolute offset. The uuid parser
 * queues one CryptoInfo per queued sample. readSample pops both queues in the same order, reads
 * the sample bytes at the stored offset and moves the running presentation time forward by the
 * sample's duration.
 */
package com.media.sample;

import android.media.MediaCodec;

import com.d.a.a.player.media.BaseExtractor;
import com.d.a.a.player.media.Chunk;
import com.d.a.a.player.media.CryptoFactory;
import com.d.a.a.player.media.DataReader;
import com.d.a.a.player.media.SampleEntry;
import com.d.a.a.player.media.SampleHolder;
import com.media.sdk.core.TrackType;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Extracts individual samples from fragmented MP4 data.
 */
public class FragmentedTrackExtractor extends BaseExtractor {
    /**
     * Samples queued by parseTrackRun in stream order; readSample takes them from the front.
     */
    private final ArrayList pendingSamples = new ArrayList();
    /**
     * CryptoInfo entries that match pendingSamples by position only, so both queues must stay in
     * step.
     */
    private final ArrayList pendingCryptoInfos = new ArrayList();

    private final String mimeType;
    private final long timescale;

    /**
     * Presentation time in microseconds of the next sample returned; start sets it and each
     * returned sample's duration advances it.
     */
    private long timeOffset;
    /**
     * Reader position when start was called; parseTrackFragmentHeader uses it as the base position
     * when the header gives none.
     */
    private long dataStart;
    /**
     * Key used for encrypted samples when a uuid box does not carry its own; it stays null if none
     * was given.
     */
    private byte[] defaultKey;

    /**
     * @param mimeType MIME type of the samples. "video/avc" video samples are passed through
     *     NAL unit processing.
     * @param timescale The timescale of the sample durations and time offsets.
     * @param defaultKey The key used when a uuid box does not carry its own key.
     */
    public FragmentedTrackExtractor(String mimeType, long timescale, byte[] defaultKey) {
        super(null);

        reset();

        this.mimeType = mimeType;
        this.timescale = timescale;
        // The key is cloned, so later changes to the caller's array do not alter it.
        if (defaultKey != null) {
            this.defaultKey = defaultKey.clone();
        }
    }

    public void setTrackId(int trackId) {
        this.currentTrackId = trackId;
    }

    @Override
    public SampleHolder readSample(TrackType selectedTrack) {
        if (pendingSamples.isEmpty()) {
            return SampleHolder.FORMAT_READ;
        }

        // The oldest queued sample comes first, and its bytes are read at the offset computed by
        // parseTrackRun.
        SampleEntry pendingSample = (SampleEntry) pendingSamples.remove(0);
        byte[] sampleData = new byte[pendingSample.size];
        try {
            dataSource.read(pendingSample.offset, sampleData, sampleData.length);
        } catch (IOException e) {
            return SampleHolder.ERROR;
        }

        SampleHolder sampleHolder = new SampleHolder(0);
        sampleHolder.data = sampleData;
        sampleHolder.size = sampleData.length;
        // Worked example: with timescale 90000 and a sample time offset of 3000,
        // 3000*1000000/90000 = 33333 µs is added to the running time; integer division truncates.
        sampleHolder.timeUs = timeOffset + (pendingSample.timeOffset * 1000000L / timescale);

        if (!pendingCryptoInfos.isEmpty()) {
            sampleHolder.cryptoInfo = (MediaCodec.CryptoInfo) pendingCryptoInfos.remove(0);
            // -1 is the marker parseGuidBox sets for whole-sample encryption, resolved here once
            // the size is known; for example, a 500-byte sample becomes 0 clear bytes and 500
            // encrypted.
            if (sampleHolder.cryptoInfo.numBytesOfEncryptedData[0] == -1) {
                sampleHolder.cryptoInfo.numBytesOfEncryptedData[0] = sampleHolder.size;
            }
        }

        // Only AVC samples on the video track go through prepareNalSample, and a failure there
        // returns ERROR.
        boolean encounteredErrors = selectedTrack == TrackType.VIDEO && mimeType.equals("video/avc") &&
                !prepareNalSample(sampleHolder, true, false);
        if (encounteredErrors) {
            return SampleHolder.ERROR;
        }

        // Time advances only after a sample succeeds; for example, a duration of 3000 at timescale
        // 90000 adds 33333 µs.
        timeOffset += (pendingSample.duration * 1000000L / timescale);
        return sampleHolder;
    }

    /**
     * Starts reading from the given reader. The first chunk read must be a fragment chunk.
     *
     * @param timeOffset The time of the first sample.
     * @return true on success. false on failure.
     */
    public boolean start(DataReader reader, long timeOffset) {
        this.dataSource = reader;
        // Records where the fragment starts, which is the fallback base position for sample
        // offsets.
        dataStart = dataSource.getPosition();
        parseOffset = 0;

        Chunk chunk = readChunk();
        // A missing or non-fragment first chunk fails before timeOffset is changed.
        if (chunk == null || chunk.type != CHUNK_TYPE_FRAGMENT) {
            return false;
        }

        this.timeOffset = timeOffset;
        return super.parseContainer(chunk);
    }

    // Chunk parsers.

    @Override
    protected boolean parseTrackFragmentHeader(Chunk chunk) {
        try {
            int flags = dataSource.readInt();
            dataSource.skip(4L); // track_ID

            // Track header specifies the base offset of the chunk, or else the containing moof.
            if ((flags & 0x1) != 0) {
                // Flag 0x1 gives an explicit 64-bit base position; otherwise samples are placed
                // relative to dataStart.
                fragmentDefaults.position = dataSource.readLong();
            } else {
                fragmentDefaults.position = dataStart;
            }

            if ((flags & 0x2) != 0) {
                // The four-byte field under flag 0x2 is not used and is skipped to keep the reader
                // aligned.
                dataSource.skip(4L);
            }

            if ((flags & 0x8) != 0) {
                // The flag 0x8 value is stored in fragmentDefaults.length, which parseTrackRun
                // uses as the default sample duration.
                fragmentDefaults.length = dataSource.readInt();
            }
            if ((flags & 0x10) != 0) {
                // The flag 0x10 value becomes the default sample size through
                // fragmentDefaults.headerSize.
                fragmentDefaults.headerSize = dataSource.readInt();
            }
            if ((flags & 0x20) != 0) {
                dataSource.skip(4L);
            }

            return true;

        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected boolean parseTrackRun(Chunk chunk) {
        try {
            int flags = dataSource.readInt();
            int numSamples = dataSource.readInt();

            int runDataOffset = 0;
            if ((flags & 0x1) != 0) {
                // Flag 0x1 gives this run's data offset from fragmentDefaults.position.
                runDataOffset = dataSource.readInt();
            }
            if ((flags & 0x4) != 0) {
                dataSource.skip(4L);
            }

            // Running byte total within this run, so each sample starts where the previous one
            // ended.
            long dataPosition = 0;
            for (int i = 0; i < numSamples; i++) {
                // Use default values for any omitted sample fields. Fails if an omitted field
                // does not have a default specified.
                SampleEntry sample = new SampleEntry();
                // Flag 0x100 gives a per-sample duration; otherwise the header default is used,
                // and a default equal to Integer.MIN_VALUE counts as absent and fails the parse.
                if ((flags & 0x100) != 0) {
                    sample.duration = dataSource.readInt();
                } else if (fragmentDefaults.length == Integer.MIN_VALUE) {
                    return false;
                } else {
                    sample.duration = (int) fragmentDefaults.length;
                }
                if ((flags & 0x200) != 0) {
                    sample.size = dataSource.readInt();
                } else if (fragmentDefaults.headerSize == Integer.MIN_VALUE) {
                    chunkStack.removeLast();
                    return false;
                } else {
                    sample.size = fragmentDefaults.headerSize;
                }
                // A negative size, such as a size field above 0x7FFFFFFF read as a signed int,
                // rejects the run.
                if (sample.size < 0) {
                    return false;
                }
                if ((flags & 0x400) != 0) {
                    dataSource.skip(4L);
                }
                if ((flags & 0x800) != 0) {
                    // Flag 0x800 gives a time offset in timescale units, which readSample adds to
                    // the running time.
                    sample.timeOffset = dataSource.readInt();
                }

                if ((flags & 0x1) != 0) {
                    // Worked example: position 1000, run offset 200 and sizes 50 then 70 give
                    // offsets 1200 and 1250.
                    sample.offset = fragmentDefaults.position + runDataOffset + dataPosition;
                } else {
                    // Without a run offset, the inherited dataOffset places this run after the
                    // data of earlier runs.
                    sample.offset = fragmentDefaults.position + this.dataOffset + dataPosition;
                }

                dataPosition += sample.size;
                pendingSamples.add(sample);
            }
            // Moves dataOffset past this run's total bytes, so a following run without its own
            // offset starts after it.
            this.dataOffset += dataPosition;

            return true;

        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected boolean parseGuidBox(Chunk chunk) {
        byte[] uuid = new byte[16];
        try {
            dataSource.readFully(uuid);

            // Only uuid boxes with this one identifier are parsed as sample encryption data; all
            // others are accepted unread.
            if (!CryptoFactory.toHex(uuid).equals("A2394F525A9B4F14A2446C427C648DF4")) {
                return true; // Other uuid boxes are ignored.
            }

            int flags = dataSource.readInt();
            // The IV size defaults to 8 bytes and the key to defaultKey unless flag 0x1 overrides
            // both.
            int ivSize = 8;
            byte[] key = defaultKey;
            if ((flags & 0x1) != 0) {
                // The box carries its own IV size and key: AlgorithmID (3 bytes), IV_size (1 byte), KID.
                dataSource.skip(2L);
                // Skipping two bytes and then reading a short leaves the IV size in the low byte;
                // for example, bytes 00 00 01 08 give 0x0108 & 0xFF = 8.
                ivSize = dataSource.readShort() & 0xFF;

                key = new byte[16];
                dataSource.readFully(key);
            }

            int sampleCount = dataSource.readInt();
            // The count must equal the samples still queued, so this box must follow the runs it
            // describes before any of them are read.
            if (sampleCount != pendingSamples.size()) {
                return false;
            }

            for (int i = 0; i < sampleCount; i++) {
                MediaCodec.CryptoInfo info = new MediaCodec.CryptoInfo();
                info.mode = MediaCodec.CRYPTO_MODE_AES_CTR;
                info.iv = new byte[16];
                info.key = key;

                // Any IV size other than 16 reads eight bytes, placed at the start of the 16-byte
                // IV with zeros after them.
                if (ivSize == 16) {
                    dataSource.readFully(info.iv);
                } else {
                    byte[] iv = new byte[8];
                    dataSource.readFully(iv);
                    System.arraycopy(iv, 0, info.iv, 0, iv.length);
                }

                if ((flags & 0x2) > 0) {
                    // Flag 0x2 gives an explicit list of clear and encrypted byte counts; a
                    // negative count fails the parse.
                    info.numSubSamples = dataSource.readShort();
                    if (info.numSubSamples < 0) {
                        return false;
                    }
                    info.numBytesOfClearData = new int[info.numSubSamples];
                    info.numBytesOfEncryptedData = new int[info.numSubSamples];
                    for (int j = 0; j < info.numSubSamples; j++) {
                        info.numBytesOfClearData[j] = dataSource.readShort();
                        info.numBytesOfEncryptedData[j] = dataSource.readInt();
                    }
                } else {
                    // Without a list, the sample is one region with no clear bytes, and readSample
                    // fills in the encrypted length.
                    info.numSubSamples = 1;
                    info.numBytesOfClearData = new int[1];
                    info.numBytesOfClearData[0] = 0;
                    info.numBytesOfEncryptedData = new int[1];
                    info.numBytesOfEncryptedData[0] = -1; // To be filled in later (determined by size of sample).
                }

                pendingCryptoInfos.add(info);
            }

            return true;

        } catch (IOException e) {
            return false;
        }
    }
}

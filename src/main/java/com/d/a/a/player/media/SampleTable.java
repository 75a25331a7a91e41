/*
 * Turns the raw payloads of an MP4 track's sample tables into per-sample arrays of size, file
 * offset, description index, sync flag, timestamp and duration in microseconds. The tables are
 * time-to-sample, composition offsets, sample-to-chunk, sample sizes, 32- or 64-bit chunk offsets
 * and sync samples, each starting with its version-and-flags word. Callers set the payloads and
 * setTimescale first. They then call parseSampleTable, which walks all the tables in step in one
 * pass, or parseDuration, which only sums durations. The per-sample getters read the arrays that a
 * successful parseSampleTable leaves behind.
 */
package com.d.a.a.player.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class SampleTable {
    /**
     * Microseconds, written by either parse method.
     */
    private long durationUs = 0L;
    private ByteBuffer timeToSample;
    private ByteBuffer compositionOffsets;
    private ByteBuffer sampleToChunk;
    private ByteBuffer sampleSizes;
    private ByteBuffer chunkOffsets;
    private ByteBuffer syncSamples;
    private int sampleCount;
    private int timescale;
    /**
     * True when chunk offsets are 8-byte entries; whichever chunk-offset setter ran last decides
     * it.
     */
    private boolean largeOffsets;
    private int[] sizes;
    private int[] descriptionIndices;
    private long[] offsets;
    private boolean[] syncFlags;
    private long[] timestamps;
    private long[] durations;

    public SampleTable() {
    }

    public boolean isLargeOffsets() {
        return this.largeOffsets;
    }

    public void setChunkOffsets32(byte[] data) {
        this.chunkOffsets = ByteBuffer.wrap(data);
        this.largeOffsets = false;
    }

    public void setChunkOffsets64(byte[] data) {
        this.chunkOffsets = ByteBuffer.wrap(data);
        this.largeOffsets = true;
    }

    public void setTimeToSample(byte[] data) {
        this.timeToSample = ByteBuffer.wrap(data);
    }

    public void setSyncSamples(byte[] data) {
        this.syncSamples = ByteBuffer.wrap(data);
    }

    public void setSampleToChunk(byte[] data) {
        this.sampleToChunk = ByteBuffer.wrap(data);
    }

    public void setCompositionOffsets(byte[] data) {
        this.compositionOffsets = ByteBuffer.wrap(data);
    }

    public void setSampleSizes(byte[] data) {
        this.sampleSizes = ByteBuffer.wrap(data);
    }

    /**
     * The per-sample getters take a 0-based index into arrays that exist only after
     * parseSampleTable returned true and until release runs.
     */
    public long getTimestamp(int sample) {
        return this.timestamps[sample];
    }

    public long getDuration(int sample) {
        return this.durations[sample];
    }

    public long getOffset(int sample) {
        return this.offsets[sample];
    }

    public int getSampleSize(int sample) {
        return this.sizes[sample];
    }

    public int getSampleDescriptionIndex(int sample) {
        return this.descriptionIndices[sample];
    }

    public boolean isSyncSample(int sample) {
        return this.syncFlags[sample];
    }

    ByteBuffer getSampleSizeBuffer() {
        return this.sampleSizes;
    }

    ByteBuffer getChunkOffsetBuffer() {
        return this.chunkOffsets;
    }

    /**
     * Needs the timescale and non-empty size and time tables. The sample count comes from the size
     * table and the duration from the time entries: 300 samples of delta 3000 at timescale 90000
     * give 33,333 × 300 = 9,999,900 µs. Returns false when the count is not positive.
     */
    public boolean parseDuration() {
        boolean parsed = false;

        if (this.timescale != 0 && this.sampleSizes != null && this.sampleSizes.capacity() != 0 && this.timeToSample != null && this.timeToSample.capacity() != 0) {
            ((Buffer) this.sampleSizes).rewind();
            ((Buffer) this.timeToSample).rewind();
            // These reads skip the version/flags word and the fixed sample size.
            this.sampleSizes.getInt();
            this.sampleSizes.getInt();
            this.sampleCount = this.sampleSizes.getInt();
            if (this.sampleCount > 0) {
                this.timeToSample.getInt();
                int entryCount = this.timeToSample.getInt();
                long total = 0L;

                for (int entry = 0; entry < entryCount; ++entry) {
                    int count = this.timeToSample.getInt();
                    int delta = this.timeToSample.getInt();
                    // Each delta is converted and truncated before it is multiplied by its count.
                    total += 1000000L * delta / this.timescale * count;
                }
                this.durationUs = total;
                parsed = true;
            }
        }
        return parsed;
    }

    /**
     * Returns false when a required table is missing or empty, the sample count is not positive, a
     * per-sample size table is too short, or the time table runs out of entries.
     */
    public boolean parseSampleTable() {
        if (this.timescale != 0 && this.sampleSizes != null && this.sampleSizes.capacity() != 0 && this.timeToSample != null && this.timeToSample.capacity() != 0 && this.sampleToChunk != null && this.sampleToChunk.capacity() != 0 && this.chunkOffsets != null && this.chunkOffsets.capacity() != 0) {
            ((Buffer) this.sampleSizes).rewind();
            ((Buffer) this.timeToSample).rewind();
            ((Buffer) this.sampleToChunk).rewind();
            ((Buffer) this.chunkOffsets).rewind();
            if (this.syncSamples != null) {
                ((Buffer) this.syncSamples).rewind();
            }

            if (this.compositionOffsets != null) {
                ((Buffer) this.compositionOffsets).rewind();
            }

            this.sampleSizes.getInt();
            int fixedSampleSize = this.sampleSizes.getInt();
            this.sampleCount = this.sampleSizes.getInt();
            if (this.sampleCount <= 0) {
                return false;
            } else if (fixedSampleSize == 0 && this.sampleCount * 4L > this.sampleSizes.remaining()) {
                return false;
            } else {
                this.sizes = new int[this.sampleCount];
                this.descriptionIndices = new int[this.sampleCount];
                this.offsets = new long[this.sampleCount];
                this.syncFlags = new boolean[this.sampleCount];
                this.timestamps = new long[this.sampleCount];
                this.durations = new long[this.sampleCount];
                this.timeToSample.getInt();
                int sttsEntryCount = this.timeToSample.getInt();
                // Entry counters are 1-based, so a counter passing its entry's count means the
                // next entry must be read.
                int sttsEntry = 1;
                int sttsSamplesInEntry = this.timeToSample.getInt();
                int sttsSample = 1;
                int sampleDelta = this.timeToSample.getInt();
                long time = 0L;
                int cttsSamplesInEntry = 0;
                int compositionOffset = 0;

                // The first composition entry is read up front; later ones are read in the loop
                // when cttsSample passes cttsSamplesInEntry.
                if (this.compositionOffsets != null) {
                    this.compositionOffsets.getInt();
                    this.compositionOffsets.getInt();
                    cttsSamplesInEntry = this.compositionOffsets.getInt();
                    compositionOffset = this.compositionOffsets.getInt();
                }

                this.chunkOffsets.getInt();
                // Starts as the chunk count and then holds the first chunk of the next sample-to-chunk entry.
                int nextFirstChunk = this.chunkOffsets.getInt();
                long chunkOffset;
                if (this.largeOffsets) {
                    chunkOffset = this.chunkOffsets.getLong();
                } else {
                    // The mask reads the 32-bit offset as unsigned, so 0x80000000 gives 2147483648
                    // rather than a negative offset.
                    chunkOffset = 4294967295L & this.chunkOffsets.getInt();
                }

                this.sampleToChunk.getInt();
                int stscEntryCount = this.sampleToChunk.getInt();
                // Skips the first entry's first-chunk number, which is chunk 1.
                this.sampleToChunk.getInt();
                int samplesPerChunk = this.sampleToChunk.getInt();
                int descriptionIndex = this.sampleToChunk.getInt();
                // One past the last chunk, so with a single entry the loop never switches entries;
                // with more, it is replaced by the second entry's first chunk.
                ++nextFirstChunk;
                if (stscEntryCount > 1) {
                    nextFirstChunk = this.sampleToChunk.getInt();
                }

                int syncSampleCount = 0;
                int nextSyncSample = 0;
                if (this.syncSamples != null) {
                    this.syncSamples.getInt();
                    syncSampleCount = this.syncSamples.getInt();
                    nextSyncSample = this.syncSamples.getInt();
                }

                int stscEntry = 1;
                int cttsSample = 1;
                int syncIndex = 0;
                int chunk = 1;
                int sampleInChunk = 1;

                for (int sample = 0; sample < this.sampleCount; ++sample) {
                    // The chunk advances before the entry check, so a new entry's
                    // samples-per-chunk applies from the first sample of the chunk where that
                    // entry begins.
                    if (sampleInChunk > samplesPerChunk) {
                        ++chunk;
                        sampleInChunk = 1;
                        if (this.largeOffsets) {
                            chunkOffset = this.chunkOffsets.getLong();
                        } else {
                            chunkOffset = 4294967295L & this.chunkOffsets.getInt();
                        }
                    }

                    if (chunk == nextFirstChunk) {
                        samplesPerChunk = this.sampleToChunk.getInt();
                        descriptionIndex = this.sampleToChunk.getInt();

                        ++stscEntry;
                        // After the last entry nothing more is read, and MAX_VALUE keeps chunk
                        // from ever matching again.
                        if (stscEntry < stscEntryCount) {
                            nextFirstChunk = this.sampleToChunk.getInt();
                        } else {
                            nextFirstChunk = Integer.MAX_VALUE;
                        }
                    }

                    if (this.compositionOffsets != null && cttsSample > cttsSamplesInEntry) {
                        cttsSample = 1;
                        cttsSamplesInEntry = this.compositionOffsets.getInt();
                        compositionOffset = this.compositionOffsets.getInt();
                    }

                    int sampleSize = fixedSampleSize;
                    if (fixedSampleSize == 0) {
                        sampleSize = this.sampleSizes.getInt();
                    }

                    this.sizes[sample] = sampleSize;
                    if (sttsSample > sttsSamplesInEntry) {
                        ++sttsEntry;
                        // More samples remain than the time table covers.
                        if (sttsEntry > sttsEntryCount) {
                            return false;
                        }
                        sttsSamplesInEntry = this.timeToSample.getInt();

                        sampleDelta = this.timeToSample.getInt();
                        sttsSample = 1;
                    }

                    this.timestamps[sample] = time;
                    // Durations are truncated per sample, so delta 3000 at 90000 gives 33,333 µs.
                    // time is the running sum of these, so the composition offset added below
                    // shifts only the stored timestamp, never the next sample's decode time.
                    this.durations[sample] = 1000000L * sampleDelta / this.timescale;
                    ++sttsSample;
                    time = 1000000L * sampleDelta / this.timescale + time;
                    if (this.compositionOffsets != null) {
                        ++cttsSample;
                        this.timestamps[sample] += (int) (1000000L * compositionOffset / this.timescale);
                    }

                    this.descriptionIndices[sample] = descriptionIndex;
                    // Samples in a chunk are contiguous: with a chunk at 1000 and sizes 200 and
                    // 300, the offsets are 1000 and 1200.
                    this.offsets[sample] = chunkOffset;

                    ++sampleInChunk;
                    chunkOffset += sampleSize;

                    if (this.syncSamples != null) {
                        // Sync sample numbers are 1-based, so entries 1 and 31 mark indices 0 and
                        // 30; the next number is read only while entries remain.
                        if (sample + 1 != nextSyncSample) {
                            continue;
                        }

                        ++syncIndex;
                        this.syncFlags[sample] = true;
                        if (syncIndex >= syncSampleCount) {
                            continue;
                        }

                        nextSyncSample = this.syncSamples.getInt();
                        continue;
                    }
                    // Without a sync sample table every sample is a sync sample.
                    this.syncFlags[sample] = true;
                }
                // The decode time after the last sample, which is the sum of all truncated
                // durations.
                this.durationUs = time;
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Drops only the per-sample arrays; the raw buffers, sample count and duration stay.
     */
    public void release() {
        this.sizes = null;
        this.descriptionIndices = null;
        this.offsets = null;
        this.syncFlags = null;
        this.timestamps = null;
        this.durations = null;
    }

    public int getSampleCount() {
        return this.sampleCount;
    }

    public void setTimescale(int timescale) {
        this.timescale = timescale;
    }

    /**
     * Linear scan for the last sync sample whose timestamp is strictly before timeUs, or 0 when
     * there is none. With sync samples at 0, 1,000,000 and 2,000,000 µs, timeUs 1,500,000 picks
     * the one at 1,000,000. timeUs 1,000,000 picks the one at 0.
     */
    public int getSyncSampleIndexBefore(long timeUs) {
        int index = 0;

        for (int sample = 0; sample < this.sampleCount; ++sample) {
            if (this.syncFlags[sample]) {
                if (this.timestamps[sample] >= timeUs) {
                    break;
                }

                index = sample;
            }
        }

        return index;
    }

    /**
     * Returns -1 for an index at or past sampleCount instead of reading past the array.
     */
    public long getSafeTimestamp(int sample) {
        long timestamp;
        if (sample < this.sampleCount) {
            timestamp = this.timestamps[sample];
        } else {
            timestamp = -1L;
        }

        return timestamp;
    }

    public long getDurationUs() {
        return this.durationUs;
    }
}

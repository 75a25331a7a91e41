/*
 * Reads one track's samples for an extractor, either from its sample table, walked by
 * sampleCursor, or, for fragmented streams once the table is used up, from a queue of SampleEntry
 * records filled by parsing fragment chunks from nextFragmentOffset on. Times are kept in track
 * ticks and converted with timeScale, so timeScale must be non-zero before any read or seek.
 * isReady checks that the next sample's bytes can be fetched, readNextSample pulls them through
 * the owner's data source, and seekTo moves the cursor, the queue and the fragment offset
 * together. Crypto info is consumed in step with the queued samples.
 */
package com.d.a.a.player.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.media.sdk.core.TrackType;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

public class Track {
    final BaseExtractor
            owner;
    /**
     * formatIndex is the 1-based sample description index of the current format, -1 until the
     * first table sample is read.
     */
    protected int
            timeScale,
            trackId,
            trackIndex,
            sampleCursor,
            nalLengthSize,
            formatIndex;
    /**
     * 0 means the next fragment is not yet located, so prepareSamples searches from the owner's
     * dataOffset; a negative value means no fragment remains.
     */
    protected long nextFragmentOffset;
    protected long sampleTimeScale;
    protected TrackType trackType;
    protected String language;
    /**
     * Decode time, in ticks, of the next queued sample before its timeOffset; each queued read
     * advances it by that sample's duration.
     */
    public long elapsedTicks;
    protected long
            startTimeTicks,
            lastTimeUs;
    protected MediaFormat format;
    /**
     * Kept in the order added, so sample description index i maps to formats.get(i - 1).
     */
    protected final ArrayList formats;//MediaFormat
    protected byte[] codecConfig;
    protected byte[] codecConfigCopy;
    protected final ParameterMap metadata;
    /**
     * null and empty differ: prepareSamples keeps parsing while the queue is null, but on an empty
     * queue only while a next fragment lies within the data.
     */
    protected ArrayDeque pendingSamples;//SampleEntry
    protected ArrayDeque cryptoInfos;//CryptoInfo
    protected ArrayList syncPoints;
    protected ArrayList chunks;
    protected final SampleTable sampleTable;
    protected TrackSize descriptor;


    public Track(BaseExtractor extractor) {
        this.owner = extractor;
        this.timeScale = 0;
        this.trackId = -1;
        this.trackIndex = -1;
        this.sampleCursor = 0;
        this.elapsedTicks = 0;
        this.startTimeTicks = 0;
        this.nalLengthSize = 0;
        this.formatIndex = -1;
        this.nextFragmentOffset = 0;
        this.lastTimeUs = 0;
        this.sampleTimeScale = 0;
        this.syncPoints = null;
        this.metadata = new ParameterMap();
        this.sampleTable = new SampleTable();
        this.pendingSamples = null;
        this.formats = new ArrayList(1);
    }

    public boolean buildSampleTable() {
        return this.sampleTable.parseSampleTable();
    }

    public void reset() {
        this.sampleTable.release();
    }

    public void addFormat(MediaFormat mediaFormat) {
        // The first format added becomes current; readNextSample switches to later ones by sample
        // description index.
        if (this.format == null) {
            this.format = mediaFormat;
        }
        this.formats.add(mediaFormat);
    }

    public ArrayList getChunks() {
        return this.chunks;
    }

    public void addPendingSamples(ArrayList elements) {
        int count = elements.size();
        // Created on first use, which ends the null state that keeps prepareSamples parsing.
        if (this.pendingSamples == null) {
            this.pendingSamples = new ArrayDeque(count);
        }
        for (int i = 0; i < count; ++i) {
            pendingSamples.add(elements.get(i));
        }
    }

    public void addCryptoInfos(ArrayList elements) {
        int count = elements.size();
        if (this.cryptoInfos == null) {
            this.cryptoInfos = new ArrayDeque(count);
        }
        for (int i = 0; i < count; ++i) {
            this.cryptoInfos.add(elements.get(i));
        }
    }

    public void setChunks(ArrayList chunks) {
        this.chunks = chunks;
    }



    /**
     * Lets prepareSamples parse more fragments first; a parse failure gives status ERROR and an
     * empty queue NOTHING_READ.
     */
    protected SampleHolder readQueuedSample() {
        SampleHolder sample = new SampleHolder();
        if (!prepareSamples()) {
            sample.status = SampleHolder.ERROR.status;
            return sample;
        } else if (this.pendingSamples == null || this.pendingSamples.isEmpty()) {
            sample.status = SampleHolder.NOTHING_READ.status;
            return sample;
        }
        SampleEntry entry = (SampleEntry) this.pendingSamples.removeFirst();
        sample.status = 0;
        sample.trackIndex = this.trackIndex;
        // Example: timeScale 90000, elapsedTicks 180000, timeOffset 3000 and startTimeTicks 0 give
        // 183000 * 1000000 / 90000 = 2,033,333 us, to which the sample table's duration is added.
        sample.timeUs = (elapsedTicks + entry.timeOffset - startTimeTicks) * 1000000 / timeScale;
        sample.timeUs += this.sampleTable.getDurationUs();
        if (sample.timeUs < 0) {
            sample.timeUs = 0;
        }
        // 3000 ticks at 90000 give 33,333 us.
        sample.durationUs = (entry.duration * 1000000L) / timeScale;
        elapsedTicks += entry.duration;
        final long sampleOffset = entry.offset;
        final int sampleSize = entry.size;

        if (sample.data == null || sample.data.length < sampleSize) {
            sample.data = null;
            sample.data = new byte[sampleSize];
        }

        sample.size = sampleSize;
        try {
            if (owner.dataSource.read(sampleOffset, sample.data, sampleSize) != sampleSize) {
                sample.status = SampleHolder.ERROR.status;
                return sample;
            }
        } catch (IOException e) {
            sample.status = SampleHolder.ERROR.status;
            return sample;
        }
        if (this.cryptoInfos != null) {
            sample.cryptoInfo = (MediaCodec.CryptoInfo) (this.cryptoInfos.removeFirst());
            // A single subsample whose encrypted length is -1 is taken as encrypted across the
            // whole sample.
            if (sample.cryptoInfo != null && sample.cryptoInfo.numSubSamples == 1 && sample.cryptoInfo.numBytesOfEncryptedData[0] == -1) {
                sample.cryptoInfo.numBytesOfEncryptedData[0] = sampleSize;
            }
        }

        boolean isAvc = this.format.getString(MediaFormat.KEY_MIME).equals("video/avc");
        boolean isHevc = this.format.getString(MediaFormat.KEY_MIME).equals("video/hevc");
        // AVC and HEVC samples go through prepareNalSample unless their first subsample starts
        // encrypted; such a sample is marked as a key frame without inspection, and a failed
        // preparation returns the shared ERROR holder rather than this one.
        if ((isAvc || isHevc) && (sample.cryptoInfo == null || sample.cryptoInfo.numBytesOfClearData[0] > 0)) {
            if (!owner.prepareNalSample(sample, isAvc, isHevc)) {
                return SampleHolder.ERROR;
            }
        } else if ((isAvc || isHevc) && sample.cryptoInfo != null && sample.cryptoInfo.numBytesOfClearData[0] == 0) {
            sample.keyFrame = true;
        }

        this.lastTimeUs = sample.timeUs;

        return sample;
    }

    /**
     * The queue is used only for fragmented streams past the table's end; otherwise the table
     * sample at sampleCursor is read, with NOTHING_READ once the table is exhausted.
     */
    public SampleHolder readNextSample(final boolean isFragmented) {
        final SampleHolder sample;
        if (isFragmented && this.sampleCursor >= this.sampleTable.getSampleCount()) {
            sample = this.readQueuedSample();
        } else {
            sample = new SampleHolder();
            if (this.sampleCursor >= this.sampleTable.getSampleCount()) {
                sample.status = SampleHolder.NOTHING_READ.status;
            } else {
                final int currentFormatIndex = this.sampleTable.getSampleDescriptionIndex(this.sampleCursor);
                // The first table sample only records its index, as format already holds the first
                // added format; a later change swaps format to formats.get(index - 1).
                if (this.formatIndex == -1) {
                    this.formatIndex = currentFormatIndex;
                } else if (currentFormatIndex != this.formatIndex) {
                    this.formatIndex = currentFormatIndex;
                    this.format = (MediaFormat) this.formats.get(this.formatIndex - 1);
                }
                sample.status = 0;
                sample.trackIndex = this.trackIndex;
                // Precedence makes startTimeTicks * 1000000 / timeScale the subtrahend:
                // startTimeTicks 45000 at timeScale 90000 subtracts 500,000; unlike the queued
                // path, the result is not clamped at 0.
                sample.timeUs = this.sampleTable.getTimestamp(this.sampleCursor) - this.startTimeTicks * 1000000 / this.timeScale;
                sample.durationUs = this.sampleTable.getDuration(this.sampleCursor);
                final long sampleOffset = this.sampleTable.getOffset(this.sampleCursor);
                final int sampleSize = this.sampleTable.getSampleSize(this.sampleCursor);
                if (sample.data == null || sample.data.length < sampleSize) {
                    sample.data = null;
                    sample.data = new byte[sampleSize];
                }
                sample.size = sampleSize;
                try {
                    // sampleCursor advances only after a full read and NAL preparation, so a
                    // failed sample is retried by the next call.
                    if (this.owner.dataSource.read(sampleOffset, sample.data, sampleSize) != sampleSize) {
                        sample.status = SampleHolder.ERROR.status;
                        return sample;
                    }
                } catch (IOException e) {
                    sample.status = SampleHolder.ERROR.status;
                    return sample;
                }
                boolean isAvc = this.format.getString(MediaFormat.KEY_MIME).equals("video/avc");
                boolean isHevc = this.format.getString(MediaFormat.KEY_MIME).equals("video/hevc");
                if ((isAvc || isHevc) && !this.owner.prepareNalSample(sample, isAvc, isHevc)) {
                    sample.status = SampleHolder.ERROR.status;
                    return sample;
                }
                sample.keyFrame = this.sampleTable.isSyncSample(this.sampleCursor);
                this.lastTimeUs = sample.timeUs;
                ++this.sampleCursor;
            }
        }
        return sample;
    }

    public void setTrackType(TrackType type) {
        this.trackType = type;
    }

    public TrackType getTrackType() {
        return this.trackType;
    }

    public long getDurationUs() {
        // With useChunkIndex and a non-empty index, the last entry's start is used: 900000 ticks
        // at timeScale 90000 give 10,000,000 us.
        return this.owner.useChunkIndex && this.chunks != null && !this.chunks.isEmpty() && this.timeScale > 0 ? ((IndexEntry) this.chunks.get(this.chunks.size() - 1)).timeTicks * 1000000 / this.timeScale
                : this.sampleTable.getDurationUs();
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setTrackId(int id) {
        this.trackId = id;
    }

    public int getTrackId() {
        return this.trackId;
    }

    public void setTrackIndex(int id) {
        this.trackIndex = id;
    }

    public int getTrackIndex() {
        return this.trackIndex;
    }

    public ParameterMap getMetadata() {
        return this.metadata;
    }

    public SampleTable getSampleTable() {
        return this.sampleTable;
    }

    public void setTimeScale(int timeScale) {
        this.timeScale = timeScale;
    }

    public int getTimeScale() {
        return this.timeScale;
    }

    public MediaFormat getFormat() {
        return this.format;
    }

    public void setDescriptor(TrackSize descriptor) {
        this.descriptor = descriptor;
    }

    public TrackSize getDescriptor() {
        return this.descriptor;
    }

    @Override
    public String toString() {
        return "TrackID = " + trackId + ",Track type = " + trackType;
    }

    /**
     * Returns the time actually reached, in microseconds, which may precede seekPoint: a table
     * sync sample, a sync point, a chunk index entry, or 0 when nothing matches.
     */
    public long seekTo(long seekPoint, boolean isFragmented) {
        long seekTimeUs = 0;
        if (this.cryptoInfos != null) {
            this.cryptoInfos.clear();
        }
        // The table serves unfragmented streams and targets inside its duration.
        if (!isFragmented || (this.sampleTable != null && seekPoint < this.sampleTable.getDurationUs())) {
            if (this.sampleTable == null) {
                return 0;
            }
            this.sampleCursor = this.sampleTable.getSyncSampleIndexBefore(seekPoint);
            if (this.sampleCursor < 0) {
                this.sampleCursor = 0;
            }
            if (isFragmented) {
                // Without a chunk index, the first fragment is looked for again from the end of moov.
                this.owner.parseOffset = this.owner.dataOffset;
                this.nextFragmentOffset = this.chunks != null ? ((IndexEntry) this.chunks.get(0)).byteOffset : this.owner.findNextChunkOffset(this.trackId);
                // Clearing the queue and elapsedTicks makes fragment reading start over once the
                // table runs out.
                if (this.pendingSamples != null) {
                    this.pendingSamples.clear();
                }
                this.elapsedTicks = 0;
            }
            seekTimeUs = this.sampleTable.getSafeTimestamp(this.sampleCursor);
        } else if (this.chunks == null || this.chunks.isEmpty()) {
            if (this.syncPoints != null) {
                int syncCount = this.syncPoints.size();
                for (int syncIndex = 0; syncIndex < syncCount; ++syncIndex) {
                    SyncPoint syncPoint = (SyncPoint) (this.syncPoints.get(syncIndex));
                    SyncPoint nextSyncPoint = syncIndex + 1 < syncCount ? (SyncPoint) (this.syncPoints.get(syncIndex + 1)) : null;
                    // Picks the sync point whose interval contains seekPoint; with sampleTimeScale
                    // 90000, one at 2,000,000 us sets elapsedTicks to 180000, and the null queue
                    // forces parsing from its offset.
                    if (syncPoint.timeUs <= seekPoint && (nextSyncPoint == null || nextSyncPoint.timeUs > seekPoint)) {
                        this.pendingSamples = null;
                        this.nextFragmentOffset = syncPoint.offset;
                        this.elapsedTicks = (syncPoint.timeUs * this.sampleTimeScale) / 1000000;
                        return syncPoint.timeUs;
                    }
                }
            }
            // With no match, a null queue and offset 0 make parsing restart from dataOffset, and 0
            // is returned.
            this.pendingSamples = null;
            this.nextFragmentOffset = 0;
            this.elapsedTicks = 0;
        } else {
            this.sampleCursor = this.sampleTable.getSampleCount();
            int chunkCount = this.chunks.size();
            IndexEntry indexEntry = null;
            // Picks the entry equal to seekPoint, else the one before the first later entry: with
            // entries at 0, 2 s and 4 s, a seek to 3 s picks 2 s, 5 s ends on 4 s, and a target
            // before 0 keeps the first.
            for (int idx = 0; idx < chunkCount; ++idx) {
                indexEntry = (IndexEntry) (this.chunks.get(idx));
                long timeUs = indexEntry.timeTicks * 1000000 / this.timeScale;
                if (timeUs == seekPoint) {
                    break;
                }
                if (timeUs > seekPoint) {
                    indexEntry = idx > 0 ? (IndexEntry) (this.chunks.get(idx - 1)) : indexEntry;
                    break;
                }
            }
            if (this.pendingSamples != null) {
                this.pendingSamples.clear();
            }
            long dataLen = 0;
            try {
                dataLen = this.owner.dataSource.getLength();
            } catch (IOException ignored) {
            }
            // The entry's chunk is parsed when its offset is positive and inside the data or the
            // length is unknown (-1); if getLength threw, dataLen stays 0 and nothing is parsed.
            if (indexEntry.byteOffset > 0 && (indexEntry.byteOffset < dataLen || dataLen == -1)) {
                owner.parseOffset = indexEntry.byteOffset;
                Chunk chunk = owner.readChunk();
                owner.currentTrackId = this.trackId;
                if (chunk == null) {
                    return 0;
                }
                if (chunk.type == BaseExtractor.CHUNK_TYPE_FRAGMENT &&
                        owner.parseChunk(chunk)) {
                    owner.parseOffset = chunk.position + chunk.headerSize + chunk.length;
                    this.nextFragmentOffset = owner.findNextChunkOffset(this.trackId);
                }
            }
            // Set so that readQueuedSample, which subtracts startTimeTicks and adds the table
            // duration back, maps the first kept sample to the entry's own time once its
            // timeOffset is removed below.
            this.elapsedTicks = indexEntry.timeTicks + this.startTimeTicks - this.sampleTable.getDurationUs() * this.timeScale / 1000000;

            if (this.pendingSamples != null) {
                long sampleSkipCount = indexEntry.skipCount;
                if (this.pendingSamples.size() >= sampleSkipCount) {
                    // Drops skipCount - 1 samples with their crypto info; nothing is dropped when
                    // fewer than skipCount are queued.
                    while (sampleSkipCount > 1) {
                        this.pendingSamples.removeFirst();
                        if (this.cryptoInfos != null) {
                            this.cryptoInfos.removeFirst();
                        }
                        sampleSkipCount--;
                    }
                    SampleEntry sampleEntry = (SampleEntry) this.pendingSamples.peekFirst();
                    if (sampleEntry != null) {
                        this.elapsedTicks -= sampleEntry.timeOffset;
                    }
                }
                // Non-video tracks also drop samples ending before seekPoint: at timeScale 48000,
                // a seek to 1,000,000 us drops those ending before tick 48000, advancing
                // elapsedTicks by each duration.
                if (this.trackType != TrackType.VIDEO) {
                    while (!pendingSamples.isEmpty()) {
                        SampleEntry ss = (SampleEntry) pendingSamples.peekFirst();
                        if (this.timeScale * seekPoint / 1000000 > elapsedTicks + ss.timeOffset - startTimeTicks + ss.duration) {
                            elapsedTicks += ss.duration;
                            pendingSamples.removeFirst();
                            if (cryptoInfos != null) {
                                cryptoInfos.removeFirst();
                            }
                        } else break;
                    }
                }
            }
            seekTimeUs = indexEntry.timeTicks * 1000000 / this.timeScale;
        }
        return seekTimeUs;
    }

    public void setSampleTimeScale(long timeScale) {
        this.sampleTimeScale = timeScale;
    }

    public void setSyncPoints(ArrayList syncPoints) {
        this.syncPoints = syncPoints;
    }

    public long getLastTimeUs() {
        return this.lastTimeUs;
    }

    /**
     * Keeps two separate copies, so later changes to the caller's array reach neither.
     */
    public void setCodecConfig(int nalLengthSize, byte[] codecConfig) {
        this.nalLengthSize = nalLengthSize;
        this.codecConfig = new byte[codecConfig.length];
        this.codecConfig = Arrays.copyOf(codecConfig, codecConfig.length);
        this.codecConfigCopy = new byte[codecConfig.length];
        this.codecConfigCopy = Arrays.copyOf(codecConfig, codecConfig.length);
    }

    /**
     * NOT_AVAILABLE asks the data source to move to the sample's offset yet still reports ready;
     * only IN_FUTURE reports not ready, which HttpSampleSource gives for data at most a third of
     * its cache ahead.
     */
    public boolean isReady(boolean isFragmented) throws IOException {
        // Past the table's end in an unfragmented stream nothing is checked and true is returned.
        if (!isFragmented || this.sampleCursor < this.sampleTable.getSampleCount()) {
            if (this.sampleCursor < this.sampleTable.getSampleCount()) {
                Availability availSample;
                availSample = this.owner.dataSource.getAvailability(sampleTable.getOffset(this.sampleCursor), this.sampleTable.getSampleSize(this.sampleCursor));
                if (availSample == Availability.NOT_AVAILABLE) {
                    this.owner.dataSource.requestPosition(this.sampleTable.getOffset(this.sampleCursor));
                }
                if (availSample == Availability.IN_FUTURE) {
                    return false;
                }
            }
            return true;
        } else if (!prepareSamples()) {
            return false;
        } else if (pendingSamples == null) {
            return false;
        } else if (pendingSamples.isEmpty()) {
            // Ready only when no fragment remains, so a finished track reports ready and its next
            // read returns NOTHING_READ.
            return this.nextFragmentOffset < 0;
        }

        SampleEntry sampleEntry = (SampleEntry) this.pendingSamples.peek();
        Availability availSample = this.owner.dataSource.getAvailability(sampleEntry.offset, sampleEntry.size);
        if (availSample == Availability.NOT_AVAILABLE) {
            this.owner.dataSource.requestPosition(sampleEntry.offset);
        }
        if (availSample == Availability.IN_FUTURE) {
            return false;
        }
        return true;
    }

    /**
     * Parses fragment chunks while the queue is null, or empty with a fragment ahead; a missing or
     * non-fragment chunk stops the loop. Returns false only when parseChunk fails, and true at the
     * end even if nothing was queued.
     */
    private boolean prepareSamples() {
        long dataLen = 0;
        try {
            // If getLength throws, dataLen stays 0, so an empty queue triggers no parsing; -1
            // marks an unknown length and lifts the bound.
            dataLen = this.owner.dataSource.getLength();
        } catch (IOException ignored) {
        }
        while (this.pendingSamples == null ||
                ((this.pendingSamples.isEmpty() &&
                        this.nextFragmentOffset > 0 &&
                        (this.nextFragmentOffset < dataLen || dataLen == -1)))) {
            // Parsing chunks
            this.owner.currentTrackId = this.trackId;
            // 0 means the first fragment is not located yet, so the search starts at the owner's
            // dataOffset.
            if (this.nextFragmentOffset == 0) {
                this.owner.parseOffset = this.owner.dataOffset;
                this.nextFragmentOffset = this.owner.findNextChunkOffset(this.trackId);
            }
            if (this.nextFragmentOffset < 0) {
                break;
            } else this.owner.parseOffset = this.nextFragmentOffset;
            Chunk chunk = this.owner.readChunk();
            if (chunk == null)
                break;
            else if (chunk.type != BaseExtractor.CHUNK_TYPE_FRAGMENT)
                break;
            else if (this.owner.parseChunk(chunk)) {
                this.owner.parseOffset = chunk.position + chunk.headerSize + chunk.length;
                this.nextFragmentOffset = this.owner.findNextChunkOffset(this.trackId);
            } else {
                return false;
            }
        }
        return true;

    }
}

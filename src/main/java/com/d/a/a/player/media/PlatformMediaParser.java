/*
 * Splits a file path or file descriptor into samples through MediaExtractor and fills one queue
 * each for audio, video and subtitles. prepare() reads the container tags, builds a Format for
 * every track, selects the first audio and first video track, sizes one shared read buffer and
 * posts the first read. Reads run on a private HandlerThread through ParserHandler: readSamples()
 * moves samples into the queues, and readSample() on the caller side polls them and posts more
 * reads when they run low. seekTo() empties the queues at once and hands the extractor seek to the
 * same thread, so it runs in order with queued reads.
 */
package com.d.a.a.player.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.HandlerThread;

import com.media.sdk.core.AudioDescriptor;
import com.media.sdk.core.Format;
import com.media.sdk.core.TrackDescriptor;
import com.media.sdk.core.TrackType;
import com.media.sdk.core.VideoDescriptor;
import com.media.sdk.core.player.sample.queue.TrackBuffer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class PlatformMediaParser extends BaseMediaSource {
    private String sourcePath = null;
    private FileDescriptor fileDescriptor;
    private long fileOffset;
    private long fileLength;
    private final MediaExtractor extractor = new MediaExtractor();
    private EnumMap<TrackType, TrackBuffer> sampleQueues = new EnumMap<>(TrackType.class);
    /**
     * Array length is UNKNOWN's ordinal, so each type before UNKNOWN has a slot holding its
     * selected extractor track index or -1; indexing with UNKNOWN would throw.
     */
    private final int[] selectedTrackIndexes = new int[TrackType.UNKNOWN.ordinal()];
    /**
     * 50 * 1024 * 1024 for the file-descriptor constructor, caller-supplied otherwise; readSamples
     * compares it with getBufferedDurationUs().
     */
    private int bufferSize;
    private Format[] tracks;
    /**
     * One buffer is reused for every extractor read. prepare() sizes it to the largest expected
     * sample, and each sample is copied out before the next read.
     */
    private ByteBuffer sampleBuffer;
    /**
     * Set at end of stream, after an extractor error and while a seek waits for doSeek; while
     * true, readSamples does not read and needsBuffering returns false.
     */
    private boolean endOfStream = false;
    /**
     * Time of the last sample put in a queue, which getBufferPercent adds to the cached time.
     */
    private long lastSampleTimeUs;
    private long durationUs;
    /**
     * One ParameterMap per track, in extractor index order.
     */
    private final ArrayList trackMetadata = new ArrayList();
    private ParserHandler parserHandler;
    private HandlerThread parserThread;

    public PlatformMediaParser(FileDescriptor fd, long offset, long length) {
        this.fileDescriptor = fd;
        this.fileOffset = offset;
        this.fileLength = length;
        this.bufferSize = 50 * 1024 * 1024;
        initializeState();
    }

    public PlatformMediaParser(String source, int bufferSize) {
        this.sourcePath = source;
        this.bufferSize = bufferSize;
        initializeState();
    }

    /**
     * Both constructors call this. It clears every selection to -1, creates the three queues and
     * starts the parser thread. The thread must be started before getLooper(), which returns null
     * for a thread not yet running.
     */
    private void initializeState() {
        this.selectedTrackIndexes[TrackType.AUDIO.ordinal()] = -1;
        this.selectedTrackIndexes[TrackType.VIDEO.ordinal()] = -1;
        this.selectedTrackIndexes[TrackType.SUBTITLE.ordinal()] = -1;
        this.sampleQueues.put(TrackType.AUDIO, new TrackBuffer());
        this.sampleQueues.put(TrackType.VIDEO, new TrackBuffer());
        this.sampleQueues.put(TrackType.SUBTITLE, new TrackBuffer());
        this.parserThread = new HandlerThread("PlatformParser");
        this.parserThread.start();
        this.parserHandler = new ParserHandler(new WeakReference(this), this.parserThread.getLooper());
    }

    /**
     * Returns false on IOException, when the extractor finds no tracks, or when neither an audio
     * nor a video track is found. On success, the first read is already posted. Tags come first,
     * from a separate MediaMetadataRetriever.
     */
    @Override
    public boolean prepare() {
        try {
            this.loadMetadata();
            if (this.fileDescriptor != null) {
                this.extractor.setDataSource(this.fileDescriptor, this.fileOffset, this.fileLength);
            } else {
                this.extractor.setDataSource(this.sourcePath);
            }
            int trackCount = this.extractor.getTrackCount();
            if (trackCount <= 0) {
                return false;
            }
            this.tracks = new Format[trackCount];
            int maxSampleSize = -1;
            // Each track records its mime and type-specific values. It is selected only if it is
            // the first of its type, and then maxSampleSize grows to fit its samples.
            for (int index = 0; index < trackCount; ++index) {
                MediaFormat trackFormat = this.extractor.getTrackFormat(index);
                String trackMime = trackFormat.getString("mime");
                ParameterMap trackParams = new ParameterMap();
                trackParams.putValue("mime", trackMime);
                TrackType trackType = TrackType.UNKNOWN;
                TrackDescriptor[] descriptors = new TrackDescriptor[1];
                if (trackMime.startsWith("video")) {
                    trackType = TrackType.VIDEO;
                    descriptors[0] = new VideoDescriptor(-1, 0, 0, -1.0f);
                    int w = trackFormat.getInteger("width");
                    int h = trackFormat.getInteger("height");
                    trackParams.putValue("widt", w);
                    trackParams.putValue("heig", h);
                    // Later video tracks are still described in tracks but are not selected.
                    if (selectedTrackIndexes[TrackType.VIDEO.ordinal()] == -1) {
                        selectedTrackIndexes[TrackType.VIDEO.ordinal()] = index;
                        this.extractor.selectTrack(index);
                        if (trackFormat.containsKey("max-input-size")) {
                            if (trackFormat.getInteger("max-input-size") > maxSampleSize) {
                                maxSampleSize = trackFormat.getInteger("max-input-size");
                            }
                        } else {
                            // Without max-input-size, the estimate is one 8-bit YUV 4:2:0 frame:
                            // 1920x1080 gives 1920*1080*3/2 = 3110400 bytes.
                            int estimated = w * h * 3 / 2;
                            if (estimated > maxSampleSize) {
                                maxSampleSize = estimated;
                            }
                        }
                    }
                } else if (trackMime.startsWith("audio")) {
                    trackType = TrackType.AUDIO;
                    descriptors[0] = new AudioDescriptor(-1, 2, "", -1);
                    trackParams.putValue("#chn", trackFormat.getInteger("channel-count"));
                    if (selectedTrackIndexes[TrackType.AUDIO.ordinal()] == -1) {
                        selectedTrackIndexes[TrackType.AUDIO.ordinal()] = index;
                        this.extractor.selectTrack(index);
                        if (trackFormat.containsKey("max-input-size")) {
                            if (trackFormat.getInteger("max-input-size") > maxSampleSize) {
                                maxSampleSize = trackFormat.getInteger("max-input-size");
                            }
                        } else {
                            // An audio track without max-input-size gets a fixed 32768-byte
                            // allowance.
                            int estimated = 32768;
                            if (estimated > maxSampleSize) {
                                maxSampleSize = estimated;
                            }
                        }
                    }
                } else {
                    // Other tracks keep type UNKNOWN, so selectTrack declines them and readSamples
                    // never queues them.
                    descriptors[0] = new TrackDescriptor(-1);
                }
                // -1 for a track whose format gives no duration.
                long trackDuration = trackFormat.containsKey("durationUs") ? trackFormat.getLong("durationUs") : -1L;
                // durationUs becomes the longest track duration; it starts at 0, so it stays 0 if
                // no track reports one.
                if (trackDuration > this.durationUs) {
                    this.durationUs = trackDuration;
                }
                this.tracks[index] = new Format(trackType, trackMime, trackDuration, "und", descriptors);
                this.trackMetadata.add(trackParams);
            }
            // Pause and seek are advertised as available for every source.
            this.values.put("dura", this.durationUs);
            this.values.put("num_tracks", trackCount);
            this.values.put("pause_available", 1);
            this.values.put("seek_available", 1);
            // Without an audio or video track there is nothing to play.
            if (maxSampleSize < 0) {
                return false;
            }
            // maxSampleSize is now at least 0, since a selected audio or video track always raised
            // it.
            this.sampleBuffer = ByteBuffer.allocate(maxSampleSize);
            // Message 11 starts filling the queues on the parser thread.
            this.parserHandler.sendEmptyMessage(11);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the container mime type and the common tags into values under four-letter keys,
     * skipping tags the file lacks. A RuntimeException ends the tag loop without failing
     * prepare(). The retriever is released after the loop ends or after that exception.
     */
    private void loadMetadata() throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (this.fileDescriptor != null) {
                retriever.setDataSource(this.fileDescriptor, this.fileOffset, this.fileLength);
            } else {
                retriever.setDataSource(this.sourcePath);
            }
            this.values.put("mime", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
            HashMap<Integer, String> metaMap = new HashMap<>();
            metaMap.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, "albu");
            metaMap.put(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "aart");
            metaMap.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, "arti");
            metaMap.put(MediaMetadataRetriever.METADATA_KEY_AUTHOR, "auth");
            metaMap.put(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "cdtr");
            metaMap.put(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER, "dnum");
            metaMap.put(MediaMetadataRetriever.METADATA_KEY_COMPILATION, "cpil");
            metaMap.put(MediaMetadataRetriever.METADATA_KEY_COMPOSER, "comp");
            metaMap.put(MediaMetadataRetriever.METADATA_KEY_GENRE, "genr");
            metaMap.put(MediaMetadataRetriever.METADATA_KEY_TITLE, "titl");
            metaMap.put(MediaMetadataRetriever.METADATA_KEY_WRITER, "writ");
            metaMap.put(MediaMetadataRetriever.METADATA_KEY_YEAR, "year");
            for (Map.Entry<Integer, String> entry : metaMap.entrySet()) {
                String value = retriever.extractMetadata(entry.getKey());
                if (value != null) {
                    this.values.put(entry.getValue(), value);
                }
            }
        } catch (RuntimeException ignore) {
        }
        retriever.release();
    }

    /**
     * Returns the next queued sample of this type and posts a read when the audio or video queue
     * holds under 2 s. An empty queue returns FORMAT_READ and always posts a read, so a later call
     * can find samples.
     */
    @Override
    public SampleHolder readSample(TrackType trackType) {
        SampleHolder holder;
        if (this.sampleQueues.get(trackType).hasSamples()) {
            if (this.needsBuffering()) {
                this.parserHandler.sendEmptyMessage(11);
            }
            holder = this.sampleQueues.get(trackType).poll();
        } else {
            this.parserHandler.sendEmptyMessage(11);
            holder = SampleHolder.FORMAT_READ;
        }
        return holder;
    }

    @Override
    public long getDurationUs() {
        return this.durationUs;
    }

    /**
     * Returns the extractor's format for the track selected for this type, or null when none is
     * selected.
     */
    @Override
    public MediaFormat getFormat(TrackType trackType) {
        int trackIndex = this.selectedTrackIndexes[trackType.ordinal()];
        return trackIndex == -1 ? null : this.extractor.getTrackFormat(trackIndex);
    }

    /**
     * The array copy is shallow, so the Format objects are shared; tracks is null until prepare()
     * finds tracks.
     */
    @Override
    public Format[] getTracks() {
        return this.tracks.clone();
    }

    /**
     * Runs on the caller's thread. It marks and empties every queue, then sets endOfStream so
     * reading and needsBuffering pause. Message 12 then runs the extractor seek on the parser
     * thread, after reads already queued there.
     */
    @Override
    public void seekTo(long seekTimeUs) {
        this.sampleQueues.get(TrackType.AUDIO).setSeeking(true);
        this.sampleQueues.get(TrackType.VIDEO).setSeeking(true);
        this.sampleQueues.get(TrackType.SUBTITLE).setSeeking(true);
        this.sampleQueues.get(TrackType.AUDIO).flush();
        this.sampleQueues.get(TrackType.VIDEO).flush();
        this.sampleQueues.get(TrackType.SUBTITLE).flush();
        this.endOfStream = true;
        this.parserHandler.obtainMessage(12, seekTimeUs).sendToTarget();
    }

    /**
     * Returns the type whose selection changed, or UNKNOWN when nothing changed: index out of
     * range, an UNKNOWN track, reselecting the current track, or deselecting a type with nothing
     * selected. Every change flushes that type's queue.
     */
    @Override
    public TrackType selectTrack(boolean select, int trackIndex) {
        if (trackIndex < 0 || trackIndex >= this.tracks.length) {
            return TrackType.UNKNOWN;
        }
        TrackType trackType = this.tracks[trackIndex].getType();
        // UNKNOWN tracks have no slot and no queue.
        if (trackType == TrackType.UNKNOWN) {
            return TrackType.UNKNOWN;
        }
        if (select) {
            if (this.selectedTrackIndexes[trackType.ordinal()] == trackIndex) {
                return TrackType.UNKNOWN;
            }
            // The track it replaces stops being read.
            if (this.selectedTrackIndexes[trackType.ordinal()] != -1) {
                this.extractor.unselectTrack(this.selectedTrackIndexes[trackType.ordinal()]);
            }
            this.selectedTrackIndexes[trackType.ordinal()] = trackIndex;
            this.extractor.selectTrack(trackIndex);
        } else {
            if (this.selectedTrackIndexes[trackType.ordinal()] == -1) {
                return TrackType.UNKNOWN;
            }
            this.selectedTrackIndexes[trackType.ordinal()] = -1;
            this.extractor.unselectTrack(trackIndex);
        }
        this.sampleQueues.get(trackType).flush();
        return trackType;
    }

    @Override
    public int getSelectedTrackIndex(TrackType trackType) {
        return this.selectedTrackIndexes[trackType.ordinal()];
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean feedTrack(TrackType trackType) {
        return true;
    }

    // Looks for an IDR slice (NAL type 5) after the Annex-B start codes in the sample.
    private static boolean isKeyFrame(byte[] data) {
        boolean result = false;
        // A nalStart of -1 means no start code has been recorded yet. Each NAL header is checked
        // when the next start code is found, and the last one after the loop.
        int nalStart = -1;
        // The bound leaves room for the header byte at index+3 when a start code is found at
        // index.
        for (int index = 0; index < data.length - 4; ++index) {
            if ((data[index]) != 0
                    || (data[index + 1]) != 0
                    || (data[index + 2]) != 1) continue;
            if (nalStart >= 0) {
                // The low five bits of the byte after 00 00 01 are the NAL unit type: for 00 00 01
                // 65, 0x65 & 31 = 5, an IDR slice.
                byte nalHeader = (byte)(data[nalStart + 3] & 31);
                if (nalHeader == 5) {
                    return true;
                }
                nalStart = index;
                continue;
            }
            nalStart = index;
        }
        if (nalStart >= 0) {
            byte nalHeader = (byte)(data[nalStart + 3] & 31);
            result = nalHeader == 5;
        }
        return result;
    }

    /**
     * Sum over all three queues, not the longest: 1 s of audio plus 1 s of video counts as 2 s.
     */
    private long getBufferedDurationUs() {
        return this.sampleQueues.get(TrackType.AUDIO).getQueuedDurationUs()
                + this.sampleQueues.get(TrackType.VIDEO).getQueuedDurationUs()
                + this.sampleQueues.get(TrackType.SUBTITLE)
                .getQueuedDurationUs();
    }

    /**
     * 100 when the extractor gives no cache estimate (-1) or its cache has reached the end.
     * Otherwise it divides the cached time plus the last read time by durationUs. With 5 s cached
     * after reading 20 s of a 50 s file: (5+20)*100/50 = 50.
     */
    @Override
    public int getBufferPercent() {
        long cachedDurationUs = this.extractor.getCachedDuration();
        if (cachedDurationUs == -1L || this.extractor.hasCacheReachedEndOfStream()) {
            return 100;
        }
        long totalBufferedUs = cachedDurationUs + this.lastSampleTimeUs;
        return (int)(totalBufferedUs * 100L / this.durationUs);
    }

    /**
     * True only while the stream is open and the audio or video queue holds under 2,000,000 us (2
     * s); the subtitle queue plays no part.
     */
    @Override
    public boolean needsBuffering() {
        return !this.endOfStream
                && (this.sampleQueues.get(TrackType.AUDIO).getQueuedDurationUs() < 2000000L
                || this.sampleQueues.get(TrackType.VIDEO).getQueuedDurationUs() < 2000000L);
    }

    /**
     * quit() drops messages still waiting on the parser looper, so queued reads are not delivered
     * after this point.
     */
    @Override
    public void close() {
        this.parserThread.quit();
        this.extractor.release();
    }

    /**
     * Runs on the parser thread for message 12. It clears each queue's seeking mark and moves the
     * extractor to the sync sample at or before the target, so decoding starts on a key frame.
     * Clearing endOfStream reopens reading; the read itself is posted by the next readSample call,
     * which finds the queue empty.
     */
    void doSeek(long seekTimeUs) {
        this.sampleQueues.get(TrackType.AUDIO).setSeeking(false);
        this.sampleQueues.get(TrackType.VIDEO).setSeeking(false);
        this.sampleQueues.get(TrackType.SUBTITLE).setSeeking(false);
        this.extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        this.endOfStream = false;
    }

    final void readSamples() {
        // Reads until end of stream or an extractor error, or until the summed queued duration
        // reaches bufferSize.
        long buffered = this.getBufferedDurationUs();
        boolean readMoreData = true;
        while (readMoreData && !this.endOfStream && buffered < this.bufferSize) {
            try {
                int sampleSize = this.extractor.readSampleData(this.sampleBuffer, 0);
                if (sampleSize != -1) {
                    // Only a track index currently selected for a type decides which queue
                    // receives the sample.
                    int trackIndex = this.extractor.getSampleTrackIndex();
                    TrackType trackType;
                    if (trackIndex == this.selectedTrackIndexes[TrackType.AUDIO.ordinal()]) {
                        trackType = TrackType.AUDIO;
                    } else if (trackIndex == this.selectedTrackIndexes[TrackType.VIDEO.ordinal()]) {
                        trackType = TrackType.VIDEO;
                    } else if (trackIndex == this.selectedTrackIndexes[TrackType.SUBTITLE.ordinal()]) {
                        trackType = TrackType.SUBTITLE;
                    } else {
                        // A sample of an unselected track is passed over.
                        this.extractor.advance();
                        continue;
                    }
                    SampleHolder sample = new SampleHolder(0);
                    sample.size = sampleSize;
                    byte[] data = new byte[sampleSize];
                    // Copies the sample out, so sampleBuffer can be cleared and reused for the
                    // next read. It was written from offset 0; where readSampleData leaves the
                    // buffer's position differs between extractor implementations.
                    System.arraycopy(this.sampleBuffer.array(), 0, data, 0, sampleSize);
                    sample.data = data;
                    sample.timeUs = this.extractor.getSampleTime();
                    sample.keyFrame = (this.extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) > 0;
                    String mime = this.tracks[trackIndex].getMimeType();
                    // For AVC, the key-frame flag from the container is replaced by a scan of the
                    // sample bytes for an IDR slice.
                    if (mime.equalsIgnoreCase("video/avc")) {
                        sample.keyFrame = isKeyFrame(data);
                    }
                    sample.trackIndex = trackIndex;
                    // Read before advance(), while the extractor still points at this sample.
                    this.lastSampleTimeUs = this.extractor.getSampleTime();
                    this.extractor.advance();
                    ((Buffer) this.sampleBuffer).clear();
                    this.sampleQueues.get(trackType).add(sample);
                    // Recomputed after each add, so the loop ends as soon as the limit is reached.
                    buffered = this.getBufferedDurationUs();
                    continue;
                }
                // Reached only when readSampleData returned -1. Each queue gets a NOTHING_READ
                // marker, so a consumer of any type sees the end.
                this.sampleQueues.get(TrackType.AUDIO).add(SampleHolder.NOTHING_READ);
                this.sampleQueues.get(TrackType.VIDEO).add(SampleHolder.NOTHING_READ);
                this.sampleQueues.get(TrackType.SUBTITLE).add(SampleHolder.NOTHING_READ);
                this.endOfStream = true;
                readMoreData = false;
            } catch (IllegalArgumentException e) {
                // On an extractor IllegalArgumentException, only audio and video receive
                // ERROR, and reading stops.
                this.endOfStream = true;
                this.sampleQueues.get(TrackType.AUDIO).add(SampleHolder.ERROR);
                this.sampleQueues.get(TrackType.VIDEO).add(SampleHolder.ERROR);
                readMoreData = false;
            }
        }
    }
}

package com.d.a.a.player.media;

import android.media.MediaFormat;

import com.media.sdk.core.AudioDescriptor;
import com.media.sdk.core.Format;
import com.media.sdk.core.TrackDescriptor;
import com.media.sdk.core.TrackType;
import com.media.sdk.core.VideoDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * MP4 (ISO base media) source. readChunk reads a box header at parseOffset and leaves
 * parseOffset and the reader's cursor at the box payload; parseChunk handles one box and moves
 * parseOffset to its end. moov becomes one Track per trak with its sample table. Fragments (moof)
 * are parsed later, as Track asks for them.
 */
public class BaseExtractor extends BaseMediaSource {
    public static final int CHUNK_TYPE_FRAGMENT = fourCc('m', 'o', 'o', 'f');
    protected static final int chunkFtyp = fourCc('f', 't', 'y', 'p');
    private static final int chunkMoov = fourCc('m', 'o', 'o', 'v');
    private static final int chunkMvhd = fourCc('m', 'v', 'h', 'd');
    private static final int chunkTrak = fourCc('t', 'r', 'a', 'k');
    private static final int chunkEdts = fourCc('e', 'd', 't', 's');
    private static final int chunkElst = fourCc('e', 'l', 's', 't');
    private static final int chunkMdia = fourCc('m', 'd', 'i', 'a');
    private static final int chunkMinf = fourCc('m', 'i', 'n', 'f');
    private static final int chunkStbl = fourCc('s', 't', 'b', 'l');
    private static final int chunkMvex = fourCc('m', 'v', 'e', 'x');
    private static final int chunkTraf = fourCc('t', 'r', 'a', 'f');
    private static final int chunkTkhd = fourCc('t', 'k', 'h', 'd');
    private static final int chunkMdhd = fourCc('m', 'd', 'h', 'd');
    private static final int chunkHdlr = fourCc('h', 'd', 'l', 'r');
    private static final int chunkStsd = fourCc('s', 't', 's', 'd');
    private static final int chunkAvc1 = fourCc('a', 'v', 'c', '1');
    private static final int chunkAvcC = fourCc('a', 'v', 'c', 'C');
    private static final int chunkMp4a = fourCc('m', 'p', '4', 'a');
    private static final int chunkEsds = fourCc('e', 's', 'd', 's');
    private static final int chunkStts = fourCc('s', 't', 't', 's');
    private static final int chunkCtts = fourCc('c', 't', 't', 's');
    private static final int chunkStsc = fourCc('s', 't', 's', 'c');
    private static final int chunkStsz = fourCc('s', 't', 's', 'z');
    private static final int chunkStco = fourCc('s', 't', 'c', 'o');
    private static final int chunkCo64 = fourCc('c', 'o', '6', '4');
    private static final int chunkStss = fourCc('s', 't', 's', 's');
    private static final int chunkUuid = fourCc('u', 'u', 'i', 'd');
    private static final int chunkTfhd = fourCc('t', 'f', 'h', 'd');
    private static final int chunkTrun = fourCc('t', 'r', 'u', 'n');
    protected static final int mdatType = fourCc('m', 'd', 'a', 't');
    private static final int handlerVide = fourCc('v', 'i', 'd', 'e');
    private static final int handlerSoun = fourCc('s', 'o', 'u', 'n');
    private static final int handlerOdsm = fourCc('o', 'd', 's', 'm');
    private static final byte[] START_CODE = {0, 0, 0, 1};

    protected long parseOffset;
    /** End of moov: fragments are searched for from here. */
    protected long dataOffset;
    /** The track whose samples parseChunk collects from fragments. */
    protected int currentTrackId;
    /** Set when the chunk index (Track.chunks) is to be used for seeking and duration. */
    protected boolean useChunkIndex;
    protected boolean isFragmented;
    protected boolean initialized;
    protected boolean cachedResult;
    protected boolean needSync;
    protected boolean sourceEnded;
    protected long seekTimeUs = -1;
    protected final ArrayList trackList = new ArrayList();
    protected final ArrayDeque chunkStack = new ArrayDeque();
    /** Track of the trak being parsed. */
    protected Track activeTrack;
    /** First video track. */
    protected Track primaryTrack;
    /** Format of the sample entry being parsed. */
    protected MediaFormat mediaFormat;
    private long durationUs;
    private int handlerType;
    private int nalLengthSize = 4;
    private Track ipmpTrack;
    /** Track of the traf being parsed (chosen by tfhd), or null. */
    protected Track fragmentTrack;
    private long fragmentOffset;
    private int defaultSampleDuration;
    private int defaultSampleSize;
    private final Track[] selectedTracks = new Track[TrackType.UNKNOWN.ordinal()];
    /** Defaults of the last tfhd of a fragment parser: position = base data offset, length = sample duration, headerSize = sample size. */
    protected final Chunk fragmentDefaults = new Chunk();
    protected int currentSample;
    protected int nextSample;

    public BaseExtractor(DataReader reader) {
        super(reader);
    }

    protected static int fourCc(char c1, char c2, char c3, char c4) {
        return c1 << 24 | c2 << 16 | c3 << 8 | c4;
    }

    /**
     * Reads the box header at parseOffset. Returns null at the end of the data, on a read error
     * or for a size smaller than the header.
     */
    public Chunk readChunk() {
        try {
            dataSource.skip(parseOffset - dataSource.getPosition());
            Chunk chunk = new Chunk();
            chunk.position = parseOffset;
            chunk.headerSize = 8;
            long size = dataSource.readInt() & 0xFFFFFFFFL;
            chunk.type = dataSource.readInt();
            if (size == 1) {
                chunk.headerSize = 16;
                size = dataSource.readLong();
            } else if (size == 0) {
                size = dataSource.getLength() - parseOffset;
            }
            chunk.length = size - chunk.headerSize;
            if (chunk.length < 0) {
                return null;
            }
            parseOffset += chunk.headerSize;
            return chunk;
        } catch (IOException e) {
            return null;
        }
    }

    protected boolean parseChunk(Chunk chunk) {
        if (chunk == null) {
            return false;
        }
        chunkStack.add(chunk);
        boolean result = true;
        long chunkEnd = parseOffset + chunk.length;
        int type = chunk.type;
        try {
            if (type == chunkTrak) {
                activeTrack = createTrack();
                handlerType = 0;
            }
            if (type == chunkMoov || type == chunkTrak || type == chunkEdts || type == chunkMdia || type == chunkMinf
                    || type == chunkStbl || type == CHUNK_TYPE_FRAGMENT || type == chunkTraf) {
                result = parseContainer(chunk) && onBoxEnd(chunk);
            } else if (type == chunkMvex) {
                isFragmented = true;
            } else if (type == chunkMvhd) {
                int version = dataSource.readInt() >>> 24;
                dataSource.skip(version == 1 ? 16 : 8);
                int timeScale = dataSource.readInt();
                durationUs = (version == 1 ? dataSource.readLong() : dataSource.readInt() & 0xFFFFFFFFL) * 1000000 / timeScale;
            } else if (type == chunkElst) {
                // The media time of the first edit is where the presentation starts.
                int version = dataSource.readInt() >>> 24;
                dataSource.skip(version == 1 ? 12 : 8);
                activeTrack.startTimeTicks = Math.max(0, version == 1 ? dataSource.readLong() : dataSource.readInt());
            } else if (type == chunkTkhd) {
                byte[] header = new byte[(int) chunk.length];
                dataSource.readFully(header);
                result = readHeaderBytes(header);
            } else if (type == chunkMdhd) {
                int version = dataSource.readInt() >>> 24;
                dataSource.skip(version == 1 ? 16 : 8);
                int timeScale = dataSource.readInt();
                dataSource.skip(version == 1 ? 8 : 4);
                short language = dataSource.readShort();
                activeTrack.setTimeScale(timeScale);
                activeTrack.getSampleTable().setTimescale(timeScale);
                // Three 5-bit letters, each stored less 0x60.
                activeTrack.setLanguage("" + (char) ((language >> 10 & 0x1F) + 0x60) + (char) ((language >> 5 & 0x1F) + 0x60) + (char) ((language & 0x1F) + 0x60));
            } else if (type == chunkHdlr) {
                dataSource.skip(8L);
                handlerType = dataSource.readInt();
            } else if (type == chunkStsd) {
                dataSource.skip(4L);
                int count = dataSource.readInt();
                parseOffset += 8;
                for (int i = 0; i < count && result; ++i) {
                    result = parseChunk(readChunk());
                }
            } else if (type == chunkAvc1) {
                dataSource.skip(24L);
                int width = dataSource.readShort() & 0xFFFF;
                int height = dataSource.readShort() & 0xFFFF;
                mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                result = parseSampleEntry(78, chunkEnd);
            } else if (type == chunkMp4a) {
                dataSource.skip(16L);
                int channelCount = dataSource.readShort();
                dataSource.skip(6L);
                // 16.16 fixed point
                int sampleRate = dataSource.readInt() >>> 16;
                mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
                result = parseSampleEntry(28, chunkEnd);
            } else if (type == chunkAvcC) {
                result = readCodecData(chunk);
            } else if (type == chunkEsds) {
                result = parseEsds(chunk);
            } else if (type == chunkStts) {
                activeTrack.getSampleTable().setTimeToSample(readPayload(chunk));
            } else if (type == chunkCtts) {
                activeTrack.getSampleTable().setCompositionOffsets(readPayload(chunk));
            } else if (type == chunkStsc) {
                activeTrack.getSampleTable().setSampleToChunk(readPayload(chunk));
            } else if (type == chunkStsz) {
                activeTrack.getSampleTable().setSampleSizes(readPayload(chunk));
            } else if (type == chunkStco) {
                activeTrack.getSampleTable().setChunkOffsets32(readPayload(chunk));
            } else if (type == chunkCo64) {
                activeTrack.getSampleTable().setChunkOffsets64(readPayload(chunk));
            } else if (type == chunkStss) {
                activeTrack.getSampleTable().setSyncSamples(readPayload(chunk));
            } else if (type == chunkUuid) {
                result = parseGuidBox(chunk);
            } else if (type == chunkTfhd) {
                result = parseTrackFragmentHeader(chunk);
            } else if (type == chunkTrun) {
                result = parseTrackRun(chunk);
            }
        } catch (IOException e) {
            result = false;
        }
        parseOffset = chunkEnd;
        chunkStack.removeLast();
        return result;
    }

    /**
     * Parses the boxes inside chunk, up to its end.
     */
    protected boolean parseContainer(Chunk chunk) {
        return parseChildren(parseOffset + chunk.length);
    }

    private boolean parseChildren(long chunkEnd) {
        boolean result = true;
        while (parseOffset < chunkEnd && result) {
            result = parseChunk(readChunk());
        }
        return result;
    }

    /**
     * A sample entry: fixed fields of headerSize bytes, then boxes (avcC, esds, ...) that
     * complete mediaFormat, which then becomes one of the track's formats.
     */
    private boolean parseSampleEntry(int headerSize, long chunkEnd) {
        parseOffset += headerSize;
        boolean result = parseChildren(chunkEnd);
        activeTrack.addFormat(mediaFormat);
        return result;
    }

    private byte[] readPayload(Chunk chunk) throws IOException {
        byte[] payload = new byte[(int) chunk.length];
        dataSource.readFully(payload);
        return payload;
    }

    /**
     * Called after the boxes inside a container chunk were parsed: a trak becomes a track, and
     * at the end of moov the sample tables are built.
     */
    protected boolean onBoxEnd(Chunk chunk) {
        if (chunk.type == chunkTrak) {
            TrackType type = handlerType == handlerVide ? TrackType.VIDEO : handlerType == handlerSoun ? TrackType.AUDIO : TrackType.UNKNOWN;
            if (handlerType == handlerOdsm) {
                ipmpTrack = activeTrack;
            } else if (activeTrack.getFormat() != null) {
                if (type == TrackType.UNKNOWN && activeTrack.getFormat().getString(MediaFormat.KEY_MIME).startsWith("subtitle")) {
                    type = TrackType.SUBTITLE;
                }
                if (type != TrackType.UNKNOWN) {
                    activeTrack.setTrackType(type);
                    activeTrack.setTrackIndex(trackList.size());
                    trackList.add(activeTrack);
                    if (type == TrackType.VIDEO && primaryTrack == null) {
                        primaryTrack = activeTrack;
                    }
                    if (selectedTracks[type.ordinal()] == null) {
                        selectedTracks[type.ordinal()] = activeTrack;
                    }
                }
            }
        } else if (chunk.type == chunkMoov) {
            dataOffset = parseOffset;
            for (int i = 0; i < trackList.size(); ++i) {
                Track track = (Track) trackList.get(i);
                // buildSampleTable is false when the table holds no sample, as a fragmented
                // file's may.
                if (!track.buildSampleTable() && !isFragmented) {
                    return false;
                }
                track.getFormat().setLong(MediaFormat.KEY_DURATION, track.getDurationUs());
            }
            if (ipmpTrack != null) {
                ipmpTrack.buildSampleTable();
                activeTrack = ipmpTrack;
                return buildIpmpData(ipmpTrack);
            }
        }
        return true;
    }

    /**
     * tkhd payload: version and flags, times, then the track id.
     */
    protected boolean readHeaderBytes(byte[] header) {
        ByteBuffer data = ByteBuffer.wrap(header);
        data.position(header[0] == 1 ? 20 : 12);
        activeTrack.setTrackId(data.getInt());
        return true;
    }

    /**
     * A uuid box; the 16-byte id is at parseOffset. Unknown ids are skipped.
     */
    protected boolean parseGuidBox(Chunk chunk) {
        return true;
    }

    protected boolean readCodecData(Chunk chunk) {
        byte[] codecData = new byte[(int) chunk.length];
        try {
            if (dataSource.read(parseOffset, codecData, codecData.length) != codecData.length) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        CodecBuffers buffers = parseAvcConfig(codecData);
        if (buffers == null) {
            return false;
        }
        mediaFormat.setByteBuffer("csd-0", buffers.sps);
        mediaFormat.setByteBuffer("csd-1", buffers.pps);
        applyCodecConfig(buffers.sps.array());
        return true;
    }

    /**
     * Splits an avcC record into its sequence and picture parameter sets, each behind a start
     * code: the SPS (csd-0) and the PPS (csd-1). Null when malformed.
     */
    protected CodecBuffers parseAvcConfig(byte[] codecData) {
        if (codecData.length < 7) {
            return null;
        }
        nalLengthSize = (codecData[4] & 3) + 1;
        ByteBuffer data = ByteBuffer.wrap(codecData, 5, codecData.length - 5);
        try {
            CodecBuffers buffers = new CodecBuffers();
            buffers.sps = readParameterSets(data, data.get() & 0x1F);
            buffers.pps = readParameterSets(data, data.get() & 0xFF);
            return buffers;
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    private static ByteBuffer readParameterSets(ByteBuffer data, int count) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int i = 0; i < count; ++i) {
            byte[] nal = new byte[data.getShort() & 0xFFFF];
            data.get(nal);
            output.write(START_CODE, 0, START_CODE.length);
            output.write(nal, 0, nal.length);
        }
        return ByteBuffer.wrap(output.toByteArray());
    }

    protected void applyCodecConfig(byte[] config) {
        activeTrack.setCodecConfig(nalLengthSize, config);
    }

    /**
     * esds: the decoder specific info (tag 5) inside the decoder config (tag 4) of the ES
     * descriptor (tag 3) becomes csd-0.
     */
    private boolean parseEsds(Chunk chunk) throws IOException {
        ByteBuffer esds = ByteBuffer.wrap(readPayload(chunk));
        try {
            esds.getInt();
            while (esds.hasRemaining()) {
                int tag = esds.get();
                int size = 0;
                int c;
                do {
                    c = esds.get() & 0xFF;
                    size = size << 7 | c & 0x7F;
                } while ((c & 0x80) != 0);
                if (tag == 3) {
                    esds.getShort();
                    int flags = esds.get();
                    if ((flags & 0x80) != 0) {
                        esds.getShort();
                    }
                    if ((flags & 0x40) != 0) {
                        esds.position(esds.position() + (esds.get() & 0xFF));
                    }
                    if ((flags & 0x20) != 0) {
                        esds.getShort();
                    }
                } else if (tag == 4) {
                    esds.position(esds.position() + 13);
                } else if (tag == 5) {
                    byte[] config = new byte[size];
                    esds.get(config);
                    mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(config));
                    // The AAC channel configuration; the sample entry often holds a fixed 2.
                    int channelConfig = size > 1 ? config[1] >> 3 & 0xF : 0;
                    if (channelConfig > 0 && channelConfig < 7) {
                        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);
                    }
                    return true;
                } else {
                    esds.position(esds.position() + size);
                }
            }
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * tfhd: selects the track of this traf (only currentTrackId's samples are collected) and
     * its data offset and sample defaults.
     */
    protected boolean parseTrackFragmentHeader(Chunk chunk) {
        try {
            int flags = dataSource.readInt();
            int trackId = dataSource.readInt();
            fragmentTrack = null;
            for (int i = 0; i < trackList.size(); ++i) {
                Track candidate = (Track) trackList.get(i);
                if (trackId == currentTrackId && candidate.getTrackId() == trackId) {
                    fragmentTrack = candidate;
                }
            }
            fragmentOffset = (flags & 0x1) != 0 ? dataSource.readLong() : ((Chunk) chunkStack.getFirst()).position;
            if ((flags & 0x2) != 0) {
                dataSource.skip(4L);
            }
            defaultSampleDuration = (flags & 0x8) != 0 ? dataSource.readInt() : 0;
            defaultSampleSize = (flags & 0x10) != 0 ? dataSource.readInt() : 0;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * trun: queues the run's samples on the track chosen by tfhd.
     */
    protected boolean parseTrackRun(Chunk chunk) {
        if (fragmentTrack == null) {
            return true;
        }
        try {
            int flags = dataSource.readInt();
            int count = dataSource.readInt();
            long offset = fragmentOffset + ((flags & 0x1) != 0 ? dataSource.readInt() : 0);
            if ((flags & 0x4) != 0) {
                dataSource.skip(4L);
            }
            ArrayList samples = new ArrayList(count);
            for (int i = 0; i < count; ++i) {
                SampleEntry sample = new SampleEntry();
                sample.duration = (flags & 0x100) != 0 ? dataSource.readInt() : defaultSampleDuration;
                sample.size = (flags & 0x200) != 0 ? dataSource.readInt() : defaultSampleSize;
                if ((flags & 0x400) != 0) {
                    dataSource.skip(4L);
                }
                if ((flags & 0x800) != 0) {
                    sample.timeOffset = dataSource.readInt();
                }
                sample.offset = offset;
                offset += sample.size;
                samples.add(sample);
            }
            fragmentTrack.addPendingSamples(samples);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Offset of the next fragment (moof) from parseOffset on, or -1 when there is none.
     */
    protected long findNextChunkOffset(int trackId) {
        Chunk chunk;
        while ((chunk = readChunk()) != null) {
            if (chunk.type == CHUNK_TYPE_FRAGMENT) {
                return chunk.position;
            }
            parseOffset = chunk.position + chunk.headerSize + chunk.length;
        }
        return -1;
    }

    /**
     * Replaces the 4-byte NAL lengths of the sample with start codes, and marks it a key frame
     * when it holds an IDR (AVC) or IRAP (HEVC) picture. False when the lengths do not fit.
     */
    protected boolean prepareNalSample(SampleHolder sample, boolean isAvc, boolean isHevc) {
        final int sampleSize = sample.size;
        /* Replace the 4-byte NAL length prefixes with start codes in place */
        int writeOffset = 0;
        int readOffset = 0;

        while (readOffset < sampleSize) {
            if (readOffset + 4 > sampleSize) {
                return false;
            } else {
                int nalSize = (sample.data[readOffset++] & 0xFF) << 24;
                nalSize |= (sample.data[readOffset++] & 0xFF) << 16;
                nalSize |= (sample.data[readOffset++] & 0xFF) << 8;
                nalSize |= (sample.data[readOffset++] & 0xFF);
                if (nalSize < 0 || nalSize > sampleSize - readOffset) {
                    return false;
                }
                readOffset += nalSize;
                // put NAL size CC CC CC CC with 00 00 00 01
                sample.data[writeOffset++] = 0;
                sample.data[writeOffset++] = 0;
                sample.data[writeOffset++] = 0;
                sample.data[writeOffset++] = 1;
                if (nalSize > 0) {
                    int nalType = isAvc ? sample.data[writeOffset] & 0x1F : sample.data[writeOffset] >> 1 & 0x3F;
                    if (isAvc ? nalType == 5 : isHevc && nalType >= 16 && nalType <= 23) {
                        sample.keyFrame = true;
                    }
                }
                // move to next NAL
                writeOffset += nalSize;
            }
        }
        return true;
    }

    /**
     * The IPMP (Marlin) data of the object descriptor track; nothing to do for plain MP4.
     */
    protected boolean buildIpmpData(Track track) {
        return true;
    }

    /**
     * Last step of init, after the boxes are parsed.
     */
    protected boolean updateFlags() {
        return true;
    }

    /**
     * Stores the display width ("widt") of the first video track.
     */
    protected void adjustWidth() {
        putValue("widt", primaryTrack.getFormat().getInteger(MediaFormat.KEY_WIDTH));
    }

    /**
     * Parses the boxes up to the first fragment. The result is kept: later calls return it.
     */
    public boolean init() {
        if (initialized) {
            return cachedResult;
        }
        initialized = true;
        parseOffset = 0;
        boolean result = true;
        Chunk chunk;
        while (result && (chunk = readChunk()) != null && chunk.type != CHUNK_TYPE_FRAGMENT) {
            result = parseChunk(chunk);
        }
        result = result && !trackList.isEmpty() && updateFlags();
        if (result) {
            values.put("mime", "video/mp4");
            values.put("dura", getDurationUs());
            values.put("num_tracks", trackList.size());
            if (primaryTrack != null) {
                values.put("heig", primaryTrack.getFormat().getInteger(MediaFormat.KEY_HEIGHT));
                adjustWidth();
            }
        }
        cachedResult = result;
        return result;
    }

    /**
     * Whether the data starts like a file of this parser: an ftyp box.
     */
    public boolean probe() {
        Chunk chunk = readChunk();
        return chunk != null && chunk.type == chunkFtyp;
    }

    /**
     * Forgets the tfhd defaults (Integer.MIN_VALUE: none given).
     */
    protected void reset() {
        fragmentDefaults.length = Integer.MIN_VALUE;
        fragmentDefaults.headerSize = Integer.MIN_VALUE;
    }

    public Track createTrack() {
        return new Track(this);
    }

    @Override
    public boolean prepare() {
        return init();
    }

    /**
     * Probes the data; the factory asks this before prepare.
     */
    @Override
    public boolean isReady() {
        boolean result = probe();
        parseOffset = 0;
        return result;
    }

    @Override
    public Format[] getTracks() {
        Format[] tracks = new Format[trackList.size()];
        for (int i = 0; i < tracks.length; ++i) {
            Track track = (Track) trackList.get(i);
            MediaFormat format = track.getFormat();
            TrackDescriptor descriptor;
            if (track.getTrackType() == TrackType.VIDEO) {
                descriptor = new VideoDescriptor(-1, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), -1.0f);
            } else if (track.getTrackType() == TrackType.AUDIO) {
                descriptor = new AudioDescriptor(-1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), track.getLanguage(), format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            } else {
                descriptor = new TrackDescriptor(-1);
            }
            tracks[i] = new Format(track.getTrackType(), format.getString(MediaFormat.KEY_MIME), track.getDurationUs(), track.getLanguage(), new TrackDescriptor[]{descriptor});
        }
        return tracks;
    }

    /**
     * Returns the type whose selection changed, or UNKNOWN when nothing changed. A newly
     * selected track continues from where the previous one of its type was.
     */
    @Override
    public TrackType selectTrack(boolean select, int trackIndex) {
        if (trackIndex < 0 || trackIndex >= trackList.size()) {
            return TrackType.UNKNOWN;
        }
        Track track = (Track) trackList.get(trackIndex);
        int slot = track.getTrackType().ordinal();
        Track previous = selectedTracks[slot];
        if (select == (previous == track)) {
            return TrackType.UNKNOWN;
        }
        selectedTracks[slot] = select ? track : null;
        if (select && previous != null) {
            track.seekTo(previous.getLastTimeUs(), isFragmented);
        }
        return track.getTrackType();
    }

    /**
     * Seeks the video track to the sync sample before timeUs, then the other tracks to the
     * time it landed on.
     */
    @Override
    public void seekTo(long timeUs) {
        seekTimeUs = timeUs;
        Track video = selectedTracks[TrackType.VIDEO.ordinal()];
        long syncTimeUs = video != null ? video.seekTo(timeUs, isFragmented) : timeUs;
        for (Track track : selectedTracks) {
            if (track != null && track != video) {
                track.seekTo(syncTimeUs, isFragmented);
            }
        }
    }

    /**
     * Reads nothing (NOTHING_READ) for a type with no track selected.
     */
    @Override
    public SampleHolder readSample(TrackType track) {
        Track selected = selectedTracks[track.ordinal()];
        return selected == null ? SampleHolder.NOTHING_READ : selected.readNextSample(isFragmented);
    }

    @Override
    public MediaFormat getFormat(TrackType track) {
        Track selected = selectedTracks[track.ordinal()];
        return selected == null ? null : selected.getFormat();
    }

    @Override
    public boolean feedTrack(TrackType track) throws IOException {
        Track selected = selectedTracks[track.ordinal()];
        return selected == null || selected.isReady(isFragmented);
    }

    @Override
    public int getSelectedTrackIndex(TrackType track) {
        Track selected = selectedTracks[track.ordinal()];
        return selected == null ? -1 : selected.getTrackIndex();
    }

    /**
     * The movie duration of mvhd.
     */
    @Override
    public long getDurationUs() {
        return durationUs;
    }
}

package com.media.sample;

import android.util.Base64;
import android.util.Xml;

import com.media.sdk.core.AudioDescriptor;
import com.media.sdk.core.Format;
import com.media.sdk.core.TrackDescriptor;
import com.media.sdk.core.TrackType;
import com.media.sdk.core.VideoDescriptor;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * A Smooth Streaming manifest. Each stream element is a Track with its quality levels
 * (sample descriptions) and its chunks (PlaybackTiming, in manifest ticks). The arrays indexed
 * by TrackType ordinal hold, per type, the chosen element ("elements", the track index) and
 * its chosen quality level ("track indices"), -1 for none.
 */
class Manifest {
    private final String url;
    private long timescale = 10000000L;
    private long durationUs;
    private CodecData codecData;
    private final ArrayList elements = new ArrayList();
    private final int[] elementIndices = new int[TrackType.UNKNOWN.ordinal()];
    private final int[] trackIndices = new int[TrackType.UNKNOWN.ordinal()];

    Manifest(String url) {
        this.url = url;
    }

    /**
     * Reads the manifest; false when it is no manifest or cannot be read. Each type starts with
     * its first element and that element's first quality level.
     */
    boolean parse(InputStream input) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, null);
            Arrays.fill(elementIndices, -1);
            Arrays.fill(trackIndices, -1);
            boolean isManifest = false;
            boolean live = false;
            Track track = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("SmoothStreamingMedia")) {
                    isManifest = true;
                    timescale = Long.parseLong(attribute(parser, "TimeScale", "10000000"));
                    live = "TRUE".equalsIgnoreCase(parser.getAttributeValue(null, "IsLive"));
                    durationUs = Long.parseLong(attribute(parser, "Duration", "0")) * 1000000 / timescale;
                } else if (name.equals("ProtectionHeader")) {
                    codecData = new CodecData();
                    codecData.systemId = hexBytes(parser.getAttributeValue(null, "SystemID").replaceAll("[{}-]", ""));
                    codecData.pssh = Base64.decode(parser.nextText().trim(), Base64.DEFAULT);
                } else if (name.equals("StreamIndex")) {
                    track = new Track();
                    String type = attribute(parser, "Type", "");
                    track.type = type.equals("video") ? TrackType.VIDEO : type.equals("audio") ? TrackType.AUDIO
                            : type.equals("text") ? TrackType.SUBTITLE : TrackType.UNKNOWN;
                    track.url = parser.getAttributeValue(null, "Url");
                    track.trackName = parser.getAttributeValue(null, "Name");
                    track.language = attribute(parser, "Language", track.language);
                    track.trackId = elements.size();
                    track.qualityLevels = new ArrayList();
                    elements.add(track);
                    if (track.type != TrackType.UNKNOWN && elementIndices[track.type.ordinal()] == -1) {
                        elementIndices[track.type.ordinal()] = track.trackId;
                        trackIndices[track.type.ordinal()] = 0;
                    }
                } else if (name.equals("QualityLevel") && track != null) {
                    track.qualityLevels.add(parseQualityLevel(parser, track));
                } else if (name.equals("c") && track != null) {
                    PlaybackTiming chunk = new PlaybackTiming();
                    PlaybackTiming previous = track.chunks.isEmpty() ? null : (PlaybackTiming) track.chunks.get(track.chunks.size() - 1);
                    String start = parser.getAttributeValue(null, "t");
                    chunk.startTime = start != null ? Long.parseLong(start) : previous == null ? 0 : previous.startTime + previous.duration;
                    chunk.duration = Long.parseLong(attribute(parser, "d", "0"));
                    track.chunks.add(chunk);
                    track.durationUs = (chunk.startTime + chunk.duration) * 1000000 / timescale;
                }
            }
            if (live) {
                durationUs = -1;
            }
            return isManifest && !elements.isEmpty();
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            return false;
        }
    }

    private SampleDescription parseQualityLevel(XmlPullParser parser, Track track) {
        SampleDescription description;
        String fourCc = attribute(parser, "FourCC", "");
        if (track.type == TrackType.VIDEO) {
            VideoSampleDescription video = new VideoSampleDescription();
            video.width = Integer.parseInt(attribute(parser, "MaxWidth", attribute(parser, "Width", "0")));
            video.height = Integer.parseInt(attribute(parser, "MaxHeight", attribute(parser, "Height", "0")));
            video.mimeType = "video/avc";
            description = video;
        } else if (track.type == TrackType.AUDIO) {
            AudioSampleDescription audio = new AudioSampleDescription();
            audio.channelCount = Integer.parseInt(attribute(parser, "Channels", "2"));
            audio.sampleSize = Integer.parseInt(attribute(parser, "BitsPerSample", "16"));
            audio.sampleRate = Integer.parseInt(attribute(parser, "SamplingRate", "44100"));
            audio.mimeType = "audio/mp4a-latm";
            description = audio;
        } else {
            description = new SampleDescription();
            description.mimeType = fourCc.equals("TTML") ? "application/ttml+xml" : "text/plain";
        }
        description.codecName = fourCc;
        description.sampleDescriptionIndex = Integer.parseInt(attribute(parser, "Index", "0"));
        description.bitrate = Integer.parseInt(attribute(parser, "Bitrate", "0"));
        description.codecPrivateData = hexBytes(attribute(parser, "CodecPrivateData", ""));
        description.language = track.language;
        description.track = track;
        return description;
    }

    private static String attribute(XmlPullParser parser, String name, String fallback) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : fallback;
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The DRM data of the protection header: systemId the system id, pssh the header. Null for
     * clear content.
     */
    CodecData getCodecData() {
        return codecData;
    }

    long getTimeScale() {
        return timescale;
    }

    /**
     * -1 for a live presentation.
     */
    long getDurationUs() {
        return durationUs;
    }

    int getChunkCount() {
        int count = 0;
        for (Object element : elements) {
            count = Math.max(count, ((Track) element).chunks.size());
        }
        return count;
    }

    int[] getElements() {
        return elementIndices.clone();
    }

    int[] getTrackIndices() {
        return trackIndices.clone();
    }

    void applyTrackSelection(int[] indices) {
        System.arraycopy(indices, 0, trackIndices, 0, trackIndices.length);
    }

    void selectTrack(TrackType type, int index) {
        trackIndices[type.ordinal()] = index;
    }

    /**
     * The element chosen for the type, or -1.
     */
    int getTrackIndex(TrackType type) {
        return elementIndices[type.ordinal()];
    }

    /**
     * The chosen quality level of the type, or null.
     */
    SampleDescription getSampleDescription(TrackType type) {
        int element = elementIndices[type.ordinal()];
        int index = trackIndices[type.ordinal()];
        return element < 0 || index < 0 ? null : (SampleDescription) ((Track) elements.get(element)).qualityLevels.get(index);
    }

    /**
     * Selects or deselects the element of the given index for its type. Returns that type, or
     * UNKNOWN when nothing changed.
     */
    TrackType chooseTrackType(boolean select, int index) {
        if (index < 0 || index >= elements.size() || ((Track) elements.get(index)).type == TrackType.UNKNOWN) {
            return TrackType.UNKNOWN;
        }
        TrackType type = ((Track) elements.get(index)).type;
        if (select == (elementIndices[type.ordinal()] == index)) {
            return TrackType.UNKNOWN;
        }
        elementIndices[type.ordinal()] = select ? index : -1;
        return type;
    }

    /**
     * One Format per element, with a descriptor per quality level.
     */
    Format[] getFormats() {
        Format[] formats = new Format[elements.size()];
        for (int i = 0; i < formats.length; ++i) {
            Track track = (Track) elements.get(i);
            TrackDescriptor[] descriptors = new TrackDescriptor[track.qualityLevels.size()];
            String mimeType = null;
            for (int j = 0; j < descriptors.length; ++j) {
                SampleDescription description = (SampleDescription) track.qualityLevels.get(j);
                mimeType = description.mimeType;
                if (description instanceof VideoSampleDescription) {
                    VideoSampleDescription video = (VideoSampleDescription) description;
                    descriptors[j] = new VideoDescriptor(video.bitrate, video.width, video.height, -1.0f);
                } else if (description instanceof AudioSampleDescription) {
                    AudioSampleDescription audio = (AudioSampleDescription) description;
                    descriptors[j] = new AudioDescriptor(audio.bitrate, audio.channelCount, audio.language, audio.sampleRate);
                } else {
                    descriptors[j] = new TrackDescriptor(description.bitrate);
                }
            }
            formats[i] = new Format(track.type, mimeType, track.durationUs, track.language, descriptors);
        }
        return formats;
    }

    /**
     * Address of the chunk starting at startTime (ticks) of the quality level.
     */
    String getChunkUrl(SampleDescription description, long startTime) throws MalformedURLException {
        String path = description.track.url.replace("{bitrate}", Integer.toString(description.bitrate))
                .replace("{Bitrate}", Integer.toString(description.bitrate))
                .replace("{start time}", Long.toString(startTime)).replace("{start_time}", Long.toString(startTime));
        return new URL(new URL(url), path).toString();
    }

    /**
     * Appends quality levels (SampleDescription) to the element of the given index.
     */
    void addTracks(int element, Vector tracks) {
        ((Track) elements.get(element)).qualityLevels.addAll(tracks);
    }
}

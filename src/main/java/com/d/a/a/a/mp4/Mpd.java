/*
 * Reads a DASH MPD's first period into a list of TrackInfo records, each holding a representation,
 * its resolved URL and the end of its initialization or index range, together with timing, DRM
 * data and the MPD element's attributes. parse reads the whole stream as UTF-8 and walks it with a
 * pull parser, using a few state variables to tell which element a BaseURL or Representation
 * belongs to. Two arrays indexed by TrackType ordinal hold each type's chosen adaptation set and
 * chosen representation. refresh reparses and keeps those choices, and the getters, selection
 * methods and getLiveWindow all read the state parse leaves.
 */
package com.d.a.a.a.mp4;

import android.util.Base64;
import android.util.Xml;

import com.d.a.a.player.media.ParameterMap;
import com.media.sdk.core.Representation;
import com.media.sdk.core.TrackType;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DASH media presentation description (the first period). Its representations form one array;
 * the arrays indexed by TrackType ordinal hold, per type, the chosen adaptation set ("available",
 * the track index) and the chosen representation ("selected"), -1 for none.
 */
class Mpd {
  /**
   * Groups 1 to 4 are days, hours, minutes and seconds, and seconds may be fractional. Years or
   * months make the match fail, which gives -1.
   */
  private static final Pattern DURATION = Pattern.compile("P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?");
  private final String url;
  private String content;
  private String title;
  private long durationUs;
  private long minimumUpdatePeriodUs;
  private long timeShiftBufferDepthUs;
  private long availabilityStartMs;
  private int minBufferTimeMs;
  private long currentTimeUs;
  private DrmInfo drmInfo;
  private final ParameterMap settings = new ParameterMap();
  private final ArrayList adaptationSetTypes = new ArrayList();
  private final ArrayList tracks = new ArrayList();
  /**
   * The length is UNKNOWN's ordinal, so every type with a lower ordinal has a slot and UNKNOWN has
   * none.
   */
  private int[] available = new int[TrackType.UNKNOWN.ordinal()];
  private int[] selected = new int[TrackType.UNKNOWN.ordinal()];

  Mpd(String url) {
    this.url = url;
  }

  /**
   * Reads the MPD; false when it is no MPD or cannot be read. Each type starts with its first
   * adaptation set and that set's first representation.
   */
  boolean parse(InputStream input) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) > 0) {
        bytes.write(buffer, 0, count);
      }
      content = bytes.toString("UTF-8");
      XmlPullParser parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(new StringReader(content));
      adaptationSetTypes.clear();
      tracks.clear();
      // Cleared on every parse, so refresh must clone the selections before calling parse.
      Arrays.fill(available, -1);
      Arrays.fill(selected, -1);
      boolean isMpd = false;
      String base = url;
      String setBase = null;
      String representationBase = null;
      TrackType setType = TrackType.UNKNOWN;
      boolean inSet = false;
      String id = null;
      String mimeType = null;
      int bandwidth = 0;
      long indexEnd = -1;
      for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        String name = parser.getName();
        if (event == XmlPullParser.START_TAG) {
          if (name.equals("MPD")) {
            isMpd = true;
            boolean live = "dynamic".equals(parser.getAttributeValue(null, "type"));
            settings.putValue("type", parser.getAttributeValue(null, "type"));
            durationUs = live ? -1 : parseDurationUs(parser.getAttributeValue(null, "mediaPresentationDuration"));
            // Microseconds are divided down to ms: "PT2S" gives 2000. An absent value gives -1 /
            // 1000, which is 0 in integer division.
            minBufferTimeMs = (int) (parseDurationUs(parser.getAttributeValue(null, "minBufferTime")) / 1000);
            minimumUpdatePeriodUs = parseDurationUs(parser.getAttributeValue(null, "minimumUpdatePeriod"));
            timeShiftBufferDepthUs = parseDurationUs(parser.getAttributeValue(null, "timeShiftBufferDepth"));
            String start = parser.getAttributeValue(null, "availabilityStartTime");
            // Instant.parse needs a zoned ISO-8601 time; anything else throws a RuntimeException,
            // which is caught below and makes parse return false.
            availabilityStartMs = start == null ? 0 : Instant.parse(start).toEpochMilli();
          } else if (name.equals("Title")) {
            title = parser.nextText();
          } else if (name.equals("BaseURL")) {
            String value = parser.nextText().trim();
            // The level is taken from state: a non-null id means inside a Representation, and
            // inSet means inside an AdaptationSet.
            if (id != null) {
              representationBase = value;
            } else if (inSet) {
              setBase = value;
            } else {
              base = new URL(new URL(url), value).toString();
            }
          } else if (name.equals("AdaptationSet")) {
            String type = parser.getAttributeValue(null, "contentType");
            // A contentType such as "video" becomes "video/", so typeOf's prefix test applies.
            // Otherwise the set's mimeType is used.
            setType = typeOf(type != null ? type + "/" : parser.getAttributeValue(null, "mimeType"));
            adaptationSetTypes.add(setType);
            inSet = true;
            setBase = null;
          } else if (name.equals("ContentProtection")) {
            String scheme = parser.getAttributeValue(null, "schemeIdUri");
            // "urn:uuid:" is 9 characters. The rest, without dashes, is read as hex bytes. Each
            // such element replaces drmInfo, so the last one wins.
            if (scheme != null && scheme.toLowerCase().startsWith("urn:uuid:")) {
              drmInfo = new DrmInfo();
              drmInfo.uuid = hexBytes(scheme.substring(9).replace("-", ""));
            }
          } else if (name.endsWith("pssh") && drmInfo != null) {
            drmInfo.pssh = Base64.decode(parser.nextText().trim(), Base64.DEFAULT);
          } else if (name.equals("Representation")) {
            id = parser.getAttributeValue(null, "id");
            mimeType = parser.getAttributeValue(null, "mimeType");
            // A missing bandwidth makes parseInt throw, and the whole parse returns false.
            bandwidth = Integer.parseInt(parser.getAttributeValue(null, "bandwidth"));
            representationBase = null;
            indexEnd = -1;
          } else if (name.equals("Initialization") || name.equals("SegmentBase") || name.equals("SegmentList")) {
            String range = parser.getAttributeValue(null, name.equals("Initialization") ? "range" : "indexRange");
            if (range != null) {
              // Keeps the largest range end: Initialization "0-700" and indexRange "701-1200" give
              // 1200. It stays -1 when no range is given.
              indexEnd = Math.max(indexEnd, Long.parseLong(range.substring(range.indexOf('-') + 1)));
            }
          }
        } else if (event == XmlPullParser.END_TAG) {
          if (name.equals("Representation")) {
            // The representation belongs to the latest set. With no AdaptationSet seen, this is -1
            // and set(-1) throws, so parse returns false.
            int set = adaptationSetTypes.size() - 1;
            TrackType type = setType != TrackType.UNKNOWN ? setType : typeOf(mimeType);
            URL address = new URL(base);
            if (setBase != null) {
              address = new URL(address, setBase);
            }
            if (representationBase != null) {
              address = new URL(address, representationBase);
            }
            tracks.add(new TrackInfo(new Representation(id, bandwidth, set), address.toString(), indexEnd));
            // Only the first representation of each type chooses that type's set and
            // representation.
            if (type != TrackType.UNKNOWN && available[type.ordinal()] == -1) {
              available[type.ordinal()] = set;
              selected[type.ordinal()] = tracks.size() - 1;
            }
            // An untyped set takes its representation's type, so selectAdaptationSet can act on
            // it.
            adaptationSetTypes.set(set, type);
            id = null;
          } else if (name.equals("AdaptationSet")) {
            setType = TrackType.UNKNOWN;
            inSet = false;
          } else if (name.equals("Period")) {
            // Ends the loop, so later periods are never read.
            break;
          }
        }
      }
      // False both for a document without an MPD element and for an MPD with no representations.
      return isMpd && !tracks.isEmpty();
    } catch (XmlPullParserException | IOException | RuntimeException e) {
      return false;
    }
  }

  /**
   * Reads an updated MPD, keeping the selections when the representations stay the same.
   */
  boolean refresh(InputStream input) {
    // Clones are needed because parse refills the same arrays with -1 and the first choices.
    int[] keptAvailable = available.clone();
    int[] keptSelected = selected.clone();
    int count = tracks.size();
    boolean result = parse(input);
    // The old choices come back only when the representation count is unchanged; otherwise the
    // fresh defaults stay.
    if (result && tracks.size() == count) {
      available = keptAvailable;
      selected = keptSelected;
    }
    return result;
  }

  private static TrackType typeOf(String mimeType) {
    if (mimeType == null) {
      return TrackType.UNKNOWN;
    } else if (mimeType.startsWith("video/")) {
      return TrackType.VIDEO;
    } else if (mimeType.startsWith("audio/")) {
      return TrackType.AUDIO;
    } else if (mimeType.startsWith("text/") || mimeType.equals("application/ttml+xml")) {
      return TrackType.SUBTITLE;
    }
    return TrackType.UNKNOWN;
  }

  /**
   * An xs:duration such as "PT1M2.5S" in microseconds; -1 when absent.
   */
  private static long parseDurationUs(String value) {
    Matcher matcher = value == null ? null : DURATION.matcher(value);
    if (matcher == null || !matcher.matches()) {
      return -1;
    }
    double seconds = 0;
    int[] factors = {86400, 3600, 60, 1};
    for (int i = 0; i < factors.length; ++i) {
      if (matcher.group(i + 1) != null) {
        // "PT1M2.5S" gives 60 + 2.5 = 62.5 s, which is 62500000 µs. "P1DT2H" gives 86400 + 7200 =
        // 93600 s.
        seconds += Double.parseDouble(matcher.group(i + 1)) * factors[i];
      }
    }
    return Math.round(seconds * 1000000);
  }

  private static byte[] hexBytes(String hex) {
    // An odd digit count drops the last digit.
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; ++i) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
    }
    return bytes;
  }

  String getContent() {
    return content;
  }

  String getTitle() {
    return title;
  }

  /**
   * -1 for a live presentation.
   */
  long getDurationUs() {
    return durationUs;
  }

  int getMinBufferTime() {
    return minBufferTimeMs;
  }

  /**
   * -1 when the MPD is not to be refreshed.
   */
  long getMinimumUpdatePeriod() {
    return minimumUpdatePeriodUs;
  }

  DrmInfo getDrmInfo() {
    return drmInfo;
  }

  /**
   * The MPD element's attributes.
   */
  ParameterMap getSettings() {
    return settings;
  }

  int[] getAvailableIndices() {
    // Clones, so a caller cannot change the state.
    return available.clone();
  }

  int[] getSelectedIndices() {
    return selected.clone();
  }

  void setSelectedIndices(int[] indices) {
    selected = indices.clone();
  }

  Representation[] getRepresentationArray() {
    Representation[] representations = new Representation[tracks.size()];
    for (int i = 0; i < representations.length; ++i) {
      representations[i] = ((TrackInfo) tracks.get(i)).representation;
    }
    return representations;
  }

  /**
   * The chosen representation of the type, or null when the type has no track chosen.
   */
  TrackInfo getTrackInfo(TrackType type) {
    int index = selected[type.ordinal()];
    // Null when either the type's set or its representation is unset.
    return available[type.ordinal()] < 0 || index < 0 ? null : (TrackInfo) tracks.get(index);
  }

  void setTrackIndex(TrackType type, int index) {
    selected[type.ordinal()] = index;
  }

  /**
   * The adaptation set chosen for the type, or -1.
   */
  int getTrackIndex(TrackType type) {
    return available[type.ordinal()];
  }

  /**
   * Selects or deselects the adaptation set of the given index for its type. Returns that type,
   * or UNKNOWN when nothing changed.
   */
  TrackType selectAdaptationSet(boolean select, int index) {
    if (index < 0 || index >= adaptationSetTypes.size() || adaptationSetTypes.get(index) == TrackType.UNKNOWN) {
      return TrackType.UNKNOWN;
    }
    TrackType type = (TrackType) adaptationSetTypes.get(index);
    // Selecting the set already chosen, or deselecting one that is not, changes nothing.
    if (select == (available[type.ordinal()] == index)) {
      return TrackType.UNKNOWN;
    }
    // Only the set choice changes; the selected representation index is left as it was.
    available[type.ordinal()] = select ? index : -1;
    return type;
  }

  /**
   * Replaces the representations with those (TrackInfo records) of the period of the given index.
   */
  void setPeriod(int index, Vector records) {
    // Set types and selections are left alone, so the selected indices now point into the new
    // list.
    tracks.clear();
    tracks.addAll(records);
  }

  void seekTo(long timeUs) {
    currentTimeUs = timeUs;
  }

  /**
   * The position playback starts from (the last seek).
   */
  long getCurrentTimeUs() {
    return currentTimeUs;
  }

  /**
   * The playable span: the whole presentation, or for a live one the time shift buffer behind
   * the live edge.
   */
  LiveWindow getLiveWindow() {
    if (durationUs != -1) {
      return new LiveWindow(0, durationUs);
    }
    // An absent depth (-1) counts as 0, which gives a window of zero length at the live edge.
    long depthUs = Math.max(0, timeShiftBufferDepthUs);
    long edgeUs = (System.currentTimeMillis() - availabilityStartMs) * 1000;
    // With the edge 1000 s after the availability start and a depth of 30 s, the window starts at
    // 970 s and lasts 30 s. With the edge at 10 s, it starts at 0 and lasts 10 s.
    return new LiveWindow(Math.max(0, edgeUs - depthUs), Math.min(edgeUs, depthUs));
  }
}

package com.d.a.a.a.mp4;

import android.os.Message;

import com.d.a.a.player.media.DataReader;
import com.d.a.a.player.media.ParameterMap;
import com.d.a.a.player.media.SampleHolder;
import com.media.sdk.core.BandwidthMeter;
import com.media.sdk.core.DefaultBandwidthMeter;
import com.media.sdk.core.TrackType;
import com.media.sdk.core.player.sample.queue.TrackBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Loads one representation on the DASH worker thread: first the start of its file up to the
 * segment index (sidx), then one segment per load(), whose samples go to the track's queue. It
 * reports on the manager's download message, arg1: 0 = all loaded, 1 = error, 2 = the seek
 * landed (data "timeus").
 */
public final class TrackLoader {
  private final DashManager manager;
  private final TrackInfo trackInfo;
  private final TrackBuffer queue;
  private final TrackType trackType;
  private final long timeUs;
  private final SidxExtractor extractor = new SidxExtractor();
  private ArrayList segments;
  private int nextSegment;
  private int loadCount;
  private long loadedUs;

  /**
   * @param timeUs where to start; -1 continues after what the queue holds.
   * @param settings the MPD's attributes; no loader option is read from them.
   * @param subtitleIndex the subtitle track index, -1 for other types.
   */
  TrackLoader(DashManager manager, TrackInfo trackInfo, TrackBuffer queue, TrackType trackType, long timeUs,
      ParameterMap settings, int subtitleIndex) {
    this.manager = manager;
    this.trackInfo = trackInfo;
    this.queue = queue;
    this.trackType = trackType;
    this.timeUs = timeUs;
  }

  TrackInfo getTrackInfo() {
    return trackInfo;
  }

  /**
   * Whether the queue holds durationUs, or budget bytes when budget is positive.
   */
  boolean isBufferFull(long durationUs, int budget) {
    return queue.getQueuedDurationUs() >= durationUs || budget > 0 && queue.getQueuedBytes() >= budget;
  }

  /**
   * End of the loaded segments.
   */
  long getBufferedUs() {
    return loadedUs;
  }

  int getLoadCount() {
    return loadCount;
  }

  void load() {
    ++loadCount;
    try {
      if (segments == null) {
        byte[] head = download(trackInfo.url, 0, trackInfo.indexEnd, manager.getBandwidthMeter());
        if (extractor.open(DataReader.open(head)) != 0 || extractor.getSegments() == null) {
          report(1, 0);
          return;
        }
        segments = extractor.getSegments();
        queue.setFormat(extractor.getFormat(trackType));
        long endUs = queue.getBufferedEndUs();
        while (nextSegment < segments.size() && (timeUs >= 0
            ? segment(nextSegment).startTime + segment(nextSegment).duration <= timeUs
            : segment(nextSegment).startTime <= endUs)) {
          ++nextSegment;
        }
      }
      if (nextSegment >= segments.size()) {
        report(0, 0);
        return;
      }
      Segment segment = segment(nextSegment++);
      byte[] data = download(trackInfo.url, segment.offset, segment.offset + segment.size - 1, manager.getBandwidthMeter());
      if (!extractor.seekTo(DataReader.open(data), segment.startTime)) {
        report(1, 0);
        return;
      }
      SampleHolder sample;
      while ((sample = extractor.readSample(trackType)).status == 0) {
        queue.add(sample);
      }
      if (sample.status == SampleHolder.ERROR.status) {
        report(1, 0);
        return;
      }
      loadedUs = segment.startTime + segment.duration;
      if (trackType == TrackType.VIDEO && manager.seeking) {
        report(2, segment.startTime);
      }
    } catch (IOException e) {
      report(1, 0);
    }
  }

  private Segment segment(int index) {
    return (Segment) segments.get(index);
  }

  private void report(int state, long startUs) {
    Message msg = manager.createTrackMessage(trackType);
    msg.arg1 = state;
    msg.getData().putLong("timeus", startUs);
    msg.sendToTarget();
  }

  /**
   * Downloads the bytes from start to end (inclusive; end -1: to the end of the resource) and
   * reports the transfer to a DefaultBandwidthMeter.
   */
  public static byte[] download(String url, long start, long end, BandwidthMeter meter) throws IOException {
    long startNs = System.nanoTime();
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    if (end >= 0) {
      connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
    }
    try {
      if (connection.getResponseCode() / 100 != 2) {
        throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
      }
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) > 0) {
          data.write(buffer, 0, count);
        }
      }
      if (meter instanceof DefaultBandwidthMeter) {
        ((DefaultBandwidthMeter) meter).onTransfer(data.size(), (System.nanoTime() - startNs) / 1000000);
      }
      return data.toByteArray();
    } finally {
      connection.disconnect();
    }
  }
}

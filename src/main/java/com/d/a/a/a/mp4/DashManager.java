/*
 * Runs DASH loading on a worker thread named "DASH". Public calls post MSG_ codes to
 * loaderHandler, whose looper is that thread. The load path fetches and parses the manifest,
 * builds one TrackLoader per audio, video and subtitle track, and keeps scheduling MSG_REFRESH
 * messages to pick the next download. Loaders fill the per-type TrackBuffer queues that pollSample
 * drains, and status and errors go back through mainHandler as numbered messages. A seek has two
 * halves: seekTo flushes the queues on the caller's thread and posts MSG_SEEKTO, and reseek later
 * rebuilds the loaders.
 */
package com.d.a.a.a.mp4;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.media.sdk.core.BandwidthMeter;
import com.media.sdk.core.DataSource;
import com.media.sdk.core.Metadata;
import com.media.sdk.core.Representation;
import com.media.sdk.core.TrackSelector;
import com.media.sdk.core.TrackType;
import com.d.a.a.player.media.ParameterMap;
import com.d.a.a.player.media.SampleHolder;
import com.media.sdk.core.DefaultBandwidthMeter;
import com.media.sdk.core.DefaultTrackSelector;
import com.media.sdk.core.player.sample.queue.TrackBuffer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Dash specific class that handles mpd parsing and download on background thread.
 */
public final class DashManager {
  
  /**
   * Message codes for loaderHandler, which handles them on the worker thread, so posting one never
   * blocks the caller.
   */
  final static int MSG_PREPARE = 0;
  final static int MSG_REFRESH = 1;
  final static int MSG_DOWNLOAD = 2;
  final static int MSG_UPDATE_LOADERS = 3;
  final static int MSG_SEEKTO = 4;
  final static int MSG_RELEASE = 5;
  final static int MSG_SELECT_TRACK = 6;
  /**
   * Budget that updateLoaders splits among the track types; if it is zero or negative, every share
   * stays at -1.
   */
  private final int totalBudget;
  final HandlerThread workerThread;
  /**
   * Buffer share per track type, indexed by TrackType ordinal; the array is only as long as
   * UNKNOWN's ordinal, so the three real types must come before UNKNOWN in the enum.
   */
  private final int[] bufferShares;
  // The default track selector to use if the caller hasn't provided one.
  TrackSelector trackSelector;
  /**
   * Receives status from this class: 0 after a manifest loads, 1 with errorType in arg1, 2 and 3
   * when buffering starts and ends, 4 with subtitle presence in arg1, and 5 with a new DataSource.
   */
  final Handler mainHandler;
  Mpd mpd;
  String manifestTitle;
  // The id of the video representation most recently loaded.
  String videoRepresentationId;
  /**
   * Timestamp of the last polled sample, so switchTrack can restart a loader where playback
   * currently is.
   */
  long lastSampleTime;
  final ParameterMap metadata;
  /**
   * Holds at most one TrackLoader per TrackType, because startLoader throws if the type already
   * has one; callers remove the old entry first.
   */
  final EnumMap activeLoaders;
  /**
   * One TrackBuffer each for audio, video and subtitle, created in the constructor and flushed
   * rather than recreated on seeks and switches.
   */
  final EnumMap trackQueues;
  final private LoaderHandler loaderHandler;
  /**
   * Set when video restarts at a positive time; while it is set, audio and subtitle loaders are
   * held back, and reseek clears it.
   */
  boolean seeking;
  /**
   * Starts true, so pollSample returns FORMAT_READ until audio and video both have data up to
   * mpd's current time.
   */
  private boolean buffering;
  /**
   * Wall-clock milliseconds of the last manifest load or refresh, compared with the minimum update
   * period in scheduleNextUpdate.
   */
  private long lastRefreshTime;
  BandwidthMeter bandwidthMeter;
  /**
   * URL of the last manifest fetched with a 2xx status, reused by refreshMpd.
   */
  private String mpdUrl;
  
  /**
   * These static helpers let other code in the package reach the private updateLoaders, parseMpd
   * and reseek.
   */
  static void dispatchUpdateLoaders(DashManager manager, long timeUs) {
    manager.updateLoaders(timeUs);
  }
  
  static void dispatchParseMpd(DashManager manager, Message msg) {
    manager.parseMpd(msg);
  }
  
  static void dispatchReseek(DashManager manager, long timeUs) {
    manager.reseek(timeUs);
  }
  
  /**
   * Creates the manager and starts its worker thread.
   */
  public DashManager(Handler handler, BandwidthMeter bandwidthMeter, TrackSelector trackSelector, int totalBudget) {
    buffering = true;
    activeLoaders = new EnumMap(TrackType.class);
    trackQueues = new EnumMap(TrackType.class);
    metadata = new ParameterMap();
    seeking = false;
    mainHandler = handler;
    // The thread is started before getLooper is called, because a HandlerThread that is not
    // running yields no looper; the handler holds the manager only weakly.
    workerThread = new HandlerThread("DASH");
    workerThread.start();
    loaderHandler = new LoaderHandler(new WeakReference(this), workerThread.getLooper());
    trackQueues.put(TrackType.AUDIO, new TrackBuffer());
    trackQueues.put(TrackType.VIDEO, new TrackBuffer());
    trackQueues.put(TrackType.SUBTITLE, new TrackBuffer());
    this.bandwidthMeter = bandwidthMeter;
    this.trackSelector = trackSelector;
    this.totalBudget = totalBudget;
    bufferShares = new int[TrackType.UNKNOWN.ordinal()];
    bufferShares[TrackType.VIDEO.ordinal()] = -1;
    bufferShares[TrackType.AUDIO.ordinal()] = -1;
    bufferShares[TrackType.SUBTITLE.ordinal()] = -1;
  }
  
  /**
   * @param bandwidthMeter the bandwidth meter to set
   */
  public void setBandwidthMeter(BandwidthMeter bandwidthMeter) {
    this.bandwidthMeter = bandwidthMeter;
  }
  
  /**
   * @return the bandwidth meter
   */
  public BandwidthMeter getBandwidthMeter() {
    return bandwidthMeter;
  }
  
  public void setTrackSelector(TrackSelector selector) {
    trackSelector = selector;
  }
  
  /**
   * Returns null for a type with no queue, such as UNKNOWN.
   */
  public MediaFormat getFormat(TrackType trackType) {
    TrackBuffer trackBuffer = (TrackBuffer) trackQueues.get(trackType);
    return trackBuffer == null ? null : trackBuffer.getFormat();
  }
  
  /**
   * A non-null connection takes precedence over the URL; parseMpd tells the two apart by the type
   * of msg.obj, and the network work happens on the worker.
   */
  public void sendMpdRequest(String url, HttpURLConnection urlConnection) {
    // Send mpd download request.
    loaderHandler.obtainMessage(MSG_PREPARE, urlConnection == null ? url : urlConnection).sendToTarget();
  }
  
  public Metadata getMetadata() {
    return metadata;
  }
  
  /**
   * Needs a parsed manifest, because mpd stays null until parseMpd succeeds in creating it.
   */
  public int getMinBufferTime() {
    return mpd.getMinBufferTime();
  }
  
  /**
   * Parses retrieved mpd, updates defaults and selects quality. This call is blocking, so do not call on main
   * thread
   */
  private void parseMpd(Message msg) {
    // Stays 0 only on success; each handled failure sets a MediaPlayer error code before the final
    // check.
    int errorType = 0;
    boolean parsedMpd = false;
    // Retrieve mpd file.
    HttpURLConnection connection;
    try {
      String mpdUrl;
      // msg.obj is either a connection or a URL string, exactly as sendMpdRequest posted it.
      if (msg.obj instanceof HttpURLConnection) {
        connection = (HttpURLConnection) msg.obj;
        mpdUrl = connection.getURL().toString();
      } else {
        mpdUrl = (String) msg.obj;
        connection = (HttpURLConnection) new URL(mpdUrl).openConnection();
      }
      // Integer division keeps only the status class, so any 2xx counts as success: for example,
      // 204 / 100 = 2.
      if (connection.getResponseCode() / 100 == 2) {
        this.mpdUrl = mpdUrl; // Kept for refreshing the mpd.
        mpd = new Mpd(mpdUrl);
        // Initialize potentially untouched variables with defaults.
        if (bandwidthMeter == null) {
          bandwidthMeter = new DefaultBandwidthMeter();
        }
        if (trackSelector == null) {
          trackSelector = new DefaultTrackSelector(totalBudget);
        }
        // Parse to get quality ranges and so on.
        if (parsedMpd = mpd.parse(connection.getInputStream())) {
          metadata.putValue("mime", "application/dash+xml");
          metadata.putValue("mpd", mpd.getContent());
          manifestTitle = mpd.getTitle();
          // A duration of -1 marks live content, for which pause and seek are reported as
          // unavailable (0).
          boolean live = mpd.getDurationUs() == -1;
          DrmInfo drmInfo = mpd.getDrmInfo();
          if (drmInfo != null) {
            if (drmInfo.uuid != null) {
              metadata.putValue("uudm", drmInfo.uuid);
            }
            if (drmInfo.pssh != null) {
              metadata.putValue("pssh", drmInfo.pssh);
            }
          }
          metadata.putValue("pause_available", live ? 0 : 1);
          metadata.putValue("seek_available", live ? 0 : 1);
          // Manifest loaded.
          mainHandler.obtainMessage(0).sendToTarget();
          // Make initial track selection.
          int[] selections = mpd.getSelectedIndices();
          trackSelector.setRepresentations(mpd.getAvailableIndices(), mpd.getRepresentationArray(), selections);
          mpd.setSelectedIndices(selections);
          // Time 0 starts every loader from the start without setting seeking, because seeking
          // needs a positive time.
          updateLoaders(0);
          lastRefreshTime = System.currentTimeMillis();
        } else {
          errorType = MediaPlayer.MEDIA_ERROR_MALFORMED;
        }
      } else {
        errorType = MediaPlayer.MEDIA_ERROR_IO;
      }
    } catch (MalformedURLException e) {
      errorType = MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
    } catch (IOException e) {
      errorType = MediaPlayer.MEDIA_ERROR_IO;
    }
    // Failure. Signal user.
    if (!parsedMpd) {
      // errorType travels in arg1; parsing fails only on the handled paths above, so it is never 0
      // here.
      mainHandler.obtainMessage(1, errorType, 0).sendToTarget();
    }
  }
  
  /**
   * Clears the queue of the given track, updates the selection and restarts its loader.
   *
   * @param selectionIndex
   * @param trackType
   */
  public void switchTrack(int selectionIndex, final TrackType trackType) {
    ((TrackBuffer)(trackQueues.get(trackType))).flush();
    // Update selection and restart loaders.
    activeLoaders.remove(trackType);
    // Selection is recomputed for all types from the current bitrate estimate, but only this track
    // type's index is applied to mpd.
    int[] selections = mpd.getSelectedIndices();
    trackSelector.updateSelection(bandwidthMeter.getBitrateEstimate(), mpd.getAvailableIndices(), selections);
    mpd.setTrackIndex(trackType, selections[trackType.ordinal()]);
    TrackInfo trackInfo = mpd.getTrackInfo(trackType);
    // While a seek is pending, no loader starts; the next updateLoaders call starts one for any
    // type left without a loader.
    if (!seeking && trackInfo != null) {
      startLoader(trackType, trackInfo, lastSampleTime);
    }
  }
  
  /**
   * arg1 is the start time passed to updateLoaders, so it is limited to int range; -1 rebuilds
   * only the loaders whose track changed.
   */
  public void handleSeekMessage(Message message) {
    updateLoaders(message.arg1);
  }
  
  /**
   * Queues are marked and flushed right away so pollSample sees no stale samples, and pending
   * refreshes are dropped before MSG_SEEKTO carries timeUs, boxed as a Long, to the worker.
   */
  public void seekTo(long timeUs) {
    ((TrackBuffer)(trackQueues.get(TrackType.AUDIO))).setSeeking(true);
    ((TrackBuffer)(trackQueues.get(TrackType.VIDEO))).setSeeking(true);
    ((TrackBuffer)(trackQueues.get(TrackType.SUBTITLE))).setSeeking(true);
    ((TrackBuffer)(trackQueues.get(TrackType.AUDIO))).flush();
    ((TrackBuffer)(trackQueues.get(TrackType.VIDEO))).flush();
    ((TrackBuffer)(trackQueues.get(TrackType.SUBTITLE))).flush();
    loaderHandler.removeMessages(MSG_REFRESH);
    loaderHandler.obtainMessage(MSG_SEEKTO, timeUs).sendToTarget();
  }
  
  /**
   * A result of UNKNOWN means mpd made no switch and nothing is posted; otherwise MSG_SELECT_TRACK
   * carries the index in arg1 and the type in obj.
   */
  public TrackType selectNextTrack(boolean select, int index) {
    TrackType nextTrack = mpd.selectAdaptationSet(select, index);
    if (nextTrack != TrackType.UNKNOWN) {
      loaderHandler.obtainMessage(MSG_SELECT_TRACK, index, 0, nextTrack).sendToTarget();
    }
    return nextTrack;
  }
  
  public int getTrackIndex(TrackType trackType) {
    return mpd.getTrackIndex(trackType);
  }
  
  // Asks the worker thread to drop its loaders and quit.
  public void release() {
    loaderHandler.obtainMessage(MSG_RELEASE).sendToTarget();
  }
  
  public void setPeriod(int index, Vector records) {
    mpd.setPeriod(index, records);
  }
  
  public DataSource createDataSource() {
    // The bitrate estimate is truncated to int; videoRepresentationId stays null until
    // updateLoaders replaces a video loader.
    return new DataSource((int) (bandwidthMeter.getBitrateEstimate()), manifestTitle, videoRepresentationId);
  }
  
  /**
   * Returns false on a non-2xx status, a bad URL or an I/O error, and leaves mpd untouched in
   * those cases; scheduleNextUpdate ignores the result and waits another period either way.
   */
  private boolean refreshMpd() {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(mpdUrl).openConnection();
      if (connection.getResponseCode() / 100 == 2) {
        return mpd.refresh(connection.getInputStream());
      }
    } catch (MalformedURLException e) {
    } catch (IOException e) {
    }
    return false;
  }
  
  /**
   * Restarts loaders according to current data and tracks and recomputes the buffer shares.
   *
   * @param timeUs
   */
  private void updateLoaders(long timeUs) {
    // Ensure next update is prevented at first.
    loaderHandler.removeMessages(MSG_REFRESH);
    // Start loading tracks.
    TrackInfo audioInfo = mpd.getTrackInfo(TrackType.AUDIO);
    TrackInfo videoInfo = mpd.getTrackInfo(TrackType.VIDEO);
    TrackInfo subtrackInfo = mpd.getTrackInfo(TrackType.SUBTITLE);
    // Determine whether existing loader is valid.
    TrackLoader loader = (TrackLoader) activeLoaders.get(TrackType.AUDIO);
    // A loader is dropped when a start time is given (any timeUs above -1, including 0), or when
    // mpd now returns a different TrackInfo object, compared by identity; -1 keeps unchanged
    // loaders.
    if (loader != null && (timeUs > -1 || loader.getTrackInfo() != audioInfo)) {
      activeLoaders.remove(TrackType.AUDIO);
      loader = null;
    }
    TrackLoader videoLoader = (TrackLoader) activeLoaders.get(TrackType.VIDEO);
    if (videoLoader != null && (timeUs > -1 || videoLoader.getTrackInfo() != videoInfo)) {
      // Replacing the video loader records the new representation id and sends mainHandler a fresh
      // DataSource that carries it.
      if (videoInfo != null) {
        if (videoInfo.representation != null) {
          videoRepresentationId = videoInfo.representation.id;
        }
        mainHandler.obtainMessage(5, createDataSource()).sendToTarget();
      }
      activeLoaders.remove(TrackType.VIDEO);
      videoLoader = null;
    }
    TrackLoader subtitleLoader = (TrackLoader) activeLoaders.get(TrackType.SUBTITLE);
    if (subtitleLoader != null && (timeUs > -1 || subtitleLoader.getTrackInfo() != subtrackInfo)) {
      activeLoaders.remove(TrackType.SUBTITLE);
      subtitleLoader = null;
    }
    // Sent on every update: arg1 is 1 when a subtitle track exists and 0 otherwise.
    mainHandler.obtainMessage(4, subtrackInfo != null ? 1 : 0, 0).sendToTarget();
    // Initialize empty loaders.
    if (videoLoader == null && videoInfo != null) {
      startLoader(TrackType.VIDEO, videoInfo, timeUs);
      if (timeUs > 0) {
        seeking = true;
      }
    }
    if (!seeking && loader == null && audioInfo != null) {
      startLoader(TrackType.AUDIO, audioInfo, timeUs);
    }
    if (!seeking && subtitleLoader == null && subtrackInfo != null) {
      startLoader(TrackType.SUBTITLE, subtrackInfo, timeUs);
    }
    // Example: weights of video 6, audio 3 and subtitle 1 with a budget of 1000 give subtitle 100,
    // audio 300 and video 1000 - 300 - 100 = 600. Video takes the remainder, so rounding losses go
    // to video; with no video, audio takes the remainder.
    if (totalBudget > 0) {
      bufferShares[TrackType.VIDEO.ordinal()] = 0;
      bufferShares[TrackType.AUDIO.ordinal()] = 0;
      bufferShares[TrackType.SUBTITLE.ordinal()] = 0;
      // Get sum of weights
      int denum = 0;
      if (videoInfo != null) {
        denum += videoInfo.weight;
      }
      if (audioInfo != null) {
        denum += audioInfo.weight;
      }
      if (subtrackInfo != null) {
        denum += subtrackInfo.weight;
      }
      if (subtrackInfo != null) {
        bufferShares[TrackType.SUBTITLE.ordinal()] = (int) (((double) subtrackInfo.weight / denum) * totalBudget);
      }
      if (audioInfo != null) {
        if (videoInfo == null) {
          bufferShares[TrackType.AUDIO.ordinal()] = totalBudget
              - bufferShares[TrackType.SUBTITLE.ordinal()];
        } else {
          bufferShares[TrackType.AUDIO.ordinal()] = (int) (((double) audioInfo.weight / denum) * totalBudget);
        }
      }
      if (videoInfo != null) {
        bufferShares[TrackType.VIDEO.ordinal()] = totalBudget - bufferShares[TrackType.AUDIO.ordinal()]
            - bufferShares[TrackType.SUBTITLE.ordinal()];
      }
    }
    // Periodically update loaders.
    Message msg = loaderHandler.obtainMessage(MSG_REFRESH);
    loaderHandler.sendMessageDelayed(msg, 500);
  }
  
  /**
   * Clears seeking and pending downloads, moves mpd to timeUs, flushes the queues again and lifts
   * their seeking mark, then reselects by bandwidth and rebuilds every loader from timeUs.
   */
  private void reseek(long timeUs) {
    seeking = false;
    loaderHandler.removeMessages(MSG_DOWNLOAD);
    // Seek to requested time.
    mpd.seekTo(timeUs);
    // Reset queues.
    ((TrackBuffer)(trackQueues.get(TrackType.AUDIO))).flush();
    ((TrackBuffer)(trackQueues.get(TrackType.VIDEO))).flush();
    ((TrackBuffer)(trackQueues.get(TrackType.SUBTITLE))).flush();
    ((TrackBuffer)(trackQueues.get(TrackType.AUDIO))).setSeeking(false);
    ((TrackBuffer)(trackQueues.get(TrackType.VIDEO))).setSeeking(false);
    ((TrackBuffer)(trackQueues.get(TrackType.SUBTITLE))).setSeeking(false);
    // Update selection and restart loaders.
    int[] selections = mpd.getSelectedIndices();
    trackSelector.updateSelection(bandwidthMeter.getBitrateEstimate(), mpd.getAvailableIndices(), selections);
    mpd.setSelectedIndices(selections);
    updateLoaders(timeUs);
  }
  
  /**
   * Creates appropriate loader for specified trackInfo.
   *
   * @param trackType type of the track.
   * @param trackInfo selected trackInfo.
   * @param timeUs    seek offset
   */
  final void startLoader(TrackType trackType, TrackInfo trackInfo, long timeUs) {
    // Only one loader per track type.
    if (activeLoaders.containsKey(trackType)) {
      throw new RuntimeException();
    }
    // Only subtitle loaders get the current subtitle track index; other types get -1.
    int subtitleIndex = trackType == TrackType.SUBTITLE ? mpd.getTrackIndex(trackType) : -1;
    TrackLoader trackLoader = new TrackLoader(this, trackInfo, (TrackBuffer) trackQueues.get(trackType),
        trackType, timeUs, mpd.getSettings(), subtitleIndex);
    activeLoaders.put(trackType, trackLoader);
  }
  
  /**
   * Create a download message for the given track that can be sent at a later time.
   */
  public Message createTrackMessage(TrackType trackType) {
    // The message is only obtained, not sent, with the TrackType as obj; the caller decides when
    // to send it.
    return loaderHandler.obtainMessage(MSG_DOWNLOAD, trackType);
  }
  
  /**
   * Runs the track selector's adaptation.
   *
   * @return true on change.
   */
  public boolean selectTracks() {
    boolean change = false;
    int[] available = mpd.getAvailableIndices();
    int[] selections = mpd.getSelectedIndices();
    // Only a changed selection is written back, and MSG_UPDATE_LOADERS carries -1 in arg1 so that
    // only loaders whose TrackInfo changed are rebuilt.
    if (trackSelector.updateSelection(bandwidthMeter.getBitrateEstimate(), available, selections)) {
      mpd.setSelectedIndices(selections);
      loaderHandler.obtainMessage(MSG_UPDATE_LOADERS, -1, 0).sendToTarget();
      change = true;
    }
    return change;
  }
  
  public long getDuration() {
    return mpd.getDurationUs();
  }
  
  public long getLiveEdge() {
    LiveWindow liveWindow = mpd.getLiveWindow();
    // The live edge is the end of the live window, its start plus its length.
    return liveWindow.start + liveWindow.length;
  }
  
  public Representation[] getRepresentations() {
    return mpd.getRepresentationArray();
  }
  
  public void scheduleNextUpdate() {
    // Nothing to schedule without active loaders.
    if (activeLoaders.size() == 0) {
      return;
    }
    // Refresh the mpd at least once per minimum update period.
    long liveUpdate = mpd.getMinimumUpdatePeriod();
    // The period is divided by 1000 before it is compared with milliseconds, so it is read as
    // microseconds: for example, 2,000,000 gives 2000 ms. A value of -1 turns refreshing off.
    if (liveUpdate > -1 && lastRefreshTime + (liveUpdate / 1000) < System.currentTimeMillis()) {
      refreshMpd();
      lastRefreshTime = System.currentTimeMillis();
    }
    // Pick loading candidate greedily.
    long bufferTargetUs = 10000000;
    TrackLoader nextLoader = null;
    // Prefer the loader with the least buffered data, then the lower load count.
    for (Map.Entry<TrackType, TrackLoader> entry : (Set<Map.Entry<TrackType, TrackLoader>>) activeLoaders
        .entrySet()) {
      TrackLoader candidate = entry.getValue();
      int budget = bufferShares[entry.getKey().ordinal()];
      // Full loaders are skipped and the first loader that is not full seeds the choice. Example:
      // with audio buffered to 4 s and video to 2 s, video is picked; on a tie, the loader with
      // fewer loads wins.
      if (nextLoader == null) {
        nextLoader = candidate.isBufferFull(bufferTargetUs, budget) ? nextLoader : candidate;
      } else if (!candidate.isBufferFull(bufferTargetUs, budget)
          && (candidate.getBufferedUs() < nextLoader.getBufferedUs()
              || candidate.getBufferedUs() == nextLoader.getBufferedUs()
                  && candidate.getLoadCount() < nextLoader.getLoadCount())) {
        nextLoader = candidate;
      }
    }
    // After a load, the next pick comes 10 ms later; when every loader is full, it waits 1000 ms.
    if (nextLoader != null) {
      nextLoader.load();
      Message msg = loaderHandler.obtainMessage(MSG_REFRESH);
      loaderHandler.sendMessageDelayed(msg, 10);
    } else {
      Message msg = loaderHandler.obtainMessage(MSG_REFRESH);
      loaderHandler.sendMessageDelayed(msg, 1000);
    }
  }
  
  /**
   * Takes the next sample of the track. No release necessary.
   *
   * @param track
   * @return
   */
  public SampleHolder pollSample(TrackType track) {
    // FORMAT_READ is returned whenever no sample is taken: for the UNKNOWN type, while buffering,
    // or when the queue is empty.
    SampleHolder result = SampleHolder.FORMAT_READ;
    if (track == TrackType.AUDIO || track == TrackType.VIDEO || track == TrackType.SUBTITLE) {
      if (buffering) {
        // Buffering ends only when audio is buffered to the current time (or there is no audio
        // loader and no seek is pending) and video is too (or has no loader). Example: at 5 s,
        // with audio to 6 s and video to 4 s, buffering continues.
        long now = mpd.getCurrentTimeUs();
        if (((TrackBuffer)(trackQueues.get(TrackType.AUDIO))).getBufferedEndUs() >= now || (!activeLoaders
            .containsKey(TrackType.AUDIO) && !seeking)) {
          if (((TrackBuffer)(trackQueues.get(TrackType.VIDEO))).getBufferedEndUs() >= now || !activeLoaders
              .containsKey(TrackType.VIDEO)) {
            buffering = false;
            mainHandler.obtainMessage(3).sendToTarget();
          } else {
            return result;
          }
        } else {
          return result;
        }
      }
      TrackBuffer q = (TrackBuffer) trackQueues.get(track);
      if (!q.hasSamples()) {
        // An empty audio or video queue re-enters buffering and sends message 2; an empty subtitle
        // queue leaves buffering unchanged.
        if (track != TrackType.SUBTITLE) {
          buffering = true;
          mainHandler.obtainMessage(2).sendToTarget();
        }
      } else {
        result = q.poll();
        lastSampleTime = result.timeUs;
      }
    }
    return result;
  }
}

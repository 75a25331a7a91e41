package com.media.sample;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.media.sdk.core.BandwidthMeter;
import com.media.sdk.core.Format;
import com.media.sdk.core.Metadata;
import com.media.sdk.core.TrackSelector;
import com.media.sdk.core.TrackType;
import com.d.a.a.player.media.ParameterMap;
import com.d.a.a.player.media.SampleHolder;
import com.media.sdk.core.DefaultBandwidthMeter;
import com.media.sdk.core.DefaultTrackSelector;
import com.media.sdk.core.player.sample.queue.TrackBuffer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Smooth streaming session which does source sampling and track selection
 */
public final class SmoothStreamingSession {
    /**
     * Thread which does the work
     */
    final HandlerThread thread;
    /**
     * Event handler which dispatches events from the thread to
     * the player thread
     */
    final Handler eventHandler;
    /**
     * Message handler which dispatches control messages to the thread
     */
    private final SessionHandler handler;
    /**
     * The smooth streaming manifest
     */
    Manifest manifest;
    /**
     * Content parameters
     */
    private final ParameterMap parameters = new ParameterMap();
    /**
     * Bandwidth meter
     */
    private BandwidthMeter bandwidthMeter;
    /**
     * Track selector
     */
    private TrackSelector trackSelector;
    /**
     * Map of active chunk sources
     */
    final EnumMap<TrackType, ChunkSampler> activeChunkSources = new EnumMap<>(TrackType.class);
    /**
     * Map of track buffers
     */
    final EnumMap<TrackType, TrackBuffer> trackBuffers = new EnumMap<>(TrackType.class);
    /**
     * Current playback time in source time
     */
    long currentTimeUs;
    /**
     * Total buffer budget
     */
    private final int totalBudget;
    /**
     * Buffer budget per track type
     */
    private final int[] bufferWeights;
    /**
     * Currently seeking?
     */
    boolean seeking = false;
    /**
     * True when buffering initially
     */
    private boolean initialBuffering = true;
    /**
     * Key id of the samples whose encryption box names none
     */
    private byte[] defaultKeyId;

    /**
     * These static entry points let SessionHandler reach private handlers. They run on the session
     * thread.
     */
    static void dispatchManifestLoad(SmoothStreamingSession session, Message msg) {
        session.onManifestLoaded(msg);
    }

    static void dispatchSeek(SmoothStreamingSession session, long timeUs) {
        session.performSeek(timeUs);
    }

    /**
     * Create a new smooth streaming session
     *
     * @param eventHandler          The handler to which events should be sent
     * @param bandwidthMeter        Bandwidth meter used for track selection.
     * @param trackSelector         Track selector to use for selecting the track
     *                              which should be passed to the renderer
     * @param totalBudget           Total buffer budget
     */
    public SmoothStreamingSession(Handler eventHandler,
                                  BandwidthMeter bandwidthMeter,
                                  TrackSelector trackSelector,
                                  int totalBudget) {

        // Save event handler
        this.eventHandler = eventHandler;

        // Thread which processes all control messages asynchronously
        thread = new HandlerThread("SmoothStreaming");
        // The thread is started before getLooper(), which returns null for a thread that is not
        // alive. Every control message posted through handler runs on this thread's looper.
        thread.start();
        // The handler holds the session only weakly, so messages still queued do not keep the
        // session reachable.
        handler = new SessionHandler(new WeakReference<>(this),
                                     thread.getLooper());

        // Track buffers
        trackBuffers.put(TrackType.AUDIO, new TrackBuffer());
        // Buffers exist only for audio, video and subtitles. getNextChunk, seekTo, performSeek and
        // selectTrack call get() on them without a null check.
        trackBuffers.put(TrackType.VIDEO, new TrackBuffer());
        trackBuffers.put(TrackType.SUBTITLE, new TrackBuffer());

        // Save the bandwidth meter
        this.bandwidthMeter = bandwidthMeter;

        // Save the track selector
        this.trackSelector = trackSelector;

        // Save the buffer budget
        this.totalBudget = totalBudget;

        // Default buffer weighting
        bufferWeights = new int[TrackType.UNKNOWN.ordinal()];
        // The array has one slot per type ordered before UNKNOWN. A weight of -1 stays in place,
        // and is passed to isBufferFull as is, until rebalanceBuffers runs with a positive
        // totalBudget.
        bufferWeights[TrackType.VIDEO.ordinal()] = -1;
        bufferWeights[TrackType.AUDIO.ordinal()] = -1;
        bufferWeights[TrackType.SUBTITLE.ordinal()] = -1;
    }

    /**
     * Set the bandwidth meter to use for the session
     *
     * @param bandwidthMeter The bandwidth meter to use for a session
     */
    public void setBandwidthMeter(BandwidthMeter bandwidthMeter) {
        this.bandwidthMeter = bandwidthMeter;
    }

    /**
     * Get currently active bandwidth meter
     *
     * @return Bandwidth meter
     */
    public BandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }

    /**
     * Set the track selector to use for the session
     *
     * @param trackSelector The track selector to use for a session
     */
    public void setTrackSelector(TrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    /**
     * Get the media format for the given track if available.
     *
     * @param type Track for which the format should be returned
     * @return The corresponding format description or NULL if the requested track is not available
     */
    public MediaFormat getMediaFormat(TrackType type) {
        final TrackBuffer trackBuffer = trackBuffers.get(type);
        // A type without a buffer yields null instead of throwing.
        return (trackBuffer == null) ? null : trackBuffer.getFormat();
    }

    /**
     * Get the next chunk for the requested track
     *
     * @param type Track type for which the chunk should be fetched
     * @return The next chunk or sample or one of the predefined actions
     */
    public SampleHolder getNextChunk(TrackType type) {
        // FORMAT_READ is returned whenever no sample is handed out. During initial buffering,
        // nothing is served until audio (if active or while seeking) and video (if active) each
        // hold at least 4000000 us (4 s). Then message 3, which CallbackHandler reports as
        // buffering ended, is sent once.
        SampleHolder next = SampleHolder.FORMAT_READ;

        // Only media tracks are served
        switch (type) {
        case AUDIO:
        case VIDEO:
        case SUBTITLE:
            break;

        // Return immediately
        default:
            return next;
        }

        // We have to perform initial buffering for the other tracks
        if (initialBuffering) {
            // Check forward buffers
            if ((trackBuffers.get(TrackType.AUDIO).getQueuedDurationUs() < 4000000L &&
                    (activeChunkSources.containsKey(TrackType.AUDIO) || seeking)) ||
                    (trackBuffers.get(TrackType.VIDEO).getQueuedDurationUs() < 4000000L &&
                            activeChunkSources.containsKey(TrackType.VIDEO))) {
                // Wait for renderer to ask again
                return next;
            }
            // No more initial buffering
            initialBuffering = false;
            // Notify the player
            eventHandler.obtainMessage(3).sendToTarget();
        }

        // Get the track buffer
        TrackBuffer buffer = trackBuffers.get(type);
        // An empty audio or video buffer puts the session back into initial buffering and sends
        // message 2 (buffering started). An empty subtitle buffer never stalls playback.
        if (!buffer.hasSamples()) {
            // We are buffering
            if (type != TrackType.SUBTITLE) {
                initialBuffering = true;
                eventHandler.obtainMessage(2).sendToTarget();
            }
            return next;
        }

        // Fetch the next chunk
        next = buffer.poll();
        // currentTimeUs follows the last sample handed out. selectTrack restarts a source from
        // this position.
        currentTimeUs = next.timeUs;

        return next;
    }

    /**
     * Load smooth streaming manifest. The manifest will start loading asynchronously and
     * a callback will be called depending on the success of manifest parsing and chunk source
     * creation.
     *
     * @param data     Manifest data uri
     * @param manifest Manifest data connection
     */
    public void loadManifest(String data, HttpURLConnection manifest) {
        // Request data
        handler.obtainMessage(SessionHandler.ON_LOAD_MANIFEST,
                              (manifest == null) ? data : manifest)
               .sendToTarget();
    }

    /**
     * Get metadata parameters for smooth streaming source. This retrieves additional
     * information about the loaded content.
     *
     * @return Map of available parameters
     */
    public Metadata getMetadata() {
        // This is the same map onManifestLoaded fills, so it has no entries until a manifest has
        // parsed.
        return parameters;
    }

    /**
     * Get the number of chunks for buffering indicator
     *
     * @return Number of chunks
     */
    public int getChunkCount() {
        // manifest stays null until a 2xx response reaches onManifestLoaded.
        return manifest.getChunkCount();
    }

    /**
     * Handle manifest load operation
     *
     * @param msg Handler message which contains the manifest source as object
     */
    private void onManifestLoaded(Message msg) {
        // Open the url connection
        boolean success = false;
        String data;
        HttpURLConnection manifestConn = null;
        int error = 0;

        // getResponseCode and getInputStream throw IOException on network failure. That failure is
        // reported as MEDIA_ERROR_IO, the same code as a non-2xx status. code / 100 == 2 accepts
        // 200 through 299.
        try {
            // Create connection
            if (msg.obj instanceof HttpURLConnection) {
                // An already open connection is used as given, and its URL becomes the manifest's
                // data string.
                manifestConn = (HttpURLConnection) msg.obj;
                data = manifestConn.getURL().toString();
            } else {
                // A String obj is opened as a URL. A malformed one ends in MEDIA_ERROR_UNSUPPORTED.
                data = (String) msg.obj;
                manifestConn = (HttpURLConnection) new URL(data).openConnection();
            }
            // Try to parse manifest
            if ((manifestConn.getResponseCode() / 100) == 2) {
                // Create manifest instance
                manifest = new Manifest(data);

                // Create defaults
                if (bandwidthMeter == null) {
                    // Defaults are created only after a 2xx response and only if none was set.
                    // setBandwidthMeter and setTrackSelector replace them later.
                    bandwidthMeter = new DefaultBandwidthMeter();
                }
                if (trackSelector == null) {
                    trackSelector = new DefaultTrackSelector(totalBudget);
                }

                // Open manifest stream
                success = manifest.parse(manifestConn.getInputStream());
                // 1 is never sent to the player, because the error message below goes out only
                // when success is false.
                error = (success) ? 1 : MediaPlayer.MEDIA_ERROR_MALFORMED;

                // Extract parameters
                if (success) {
                    // Content type
                    parameters.putValue("mime", "application/vnd.ms-sstr+xml");

                    // DRM content data
                    final CodecData protectionHeader = manifest.getCodecData();
                    // Codec data is optional. Absent fields leave their parameters unset, and
                    // defaultKeyId stays null without codec data.
                    if (protectionHeader != null) {
                        if (protectionHeader.systemId != null) {
                            parameters.putValue("uudm", protectionHeader.systemId);
                        }
                        if (protectionHeader.pssh != null) {
                            parameters.putValue("pssh", protectionHeader.pssh);
                        }
                        // defaultKeyId is handed to every chunk source started from now on.
                        defaultKeyId = protectionHeader.defaultKeyId;
                    }

                    // VOD
                    int liveFlag = (manifest.getDurationUs() == -1) ? 1 : 0;
                    // A duration of -1 sets pause_available and seek_available to 0. Any other
                    // duration sets both to 1.
                    parameters.putValue("pause_available", (liveFlag == 1) ? 0 : 1);
                    parameters.putValue("seek_available", (liveFlag == 1) ? 0 : 1);

                    // Notify the player, then select the initial tracks
                    eventHandler.obtainMessage(0)
                                .sendToTarget();

                    // Attempt track selection
                    int[] indices = manifest.getTrackIndices();
                    final int[] elements = manifest.getElements();
                    final Format[] tracks = manifest.getFormats();
                    // The selection is applied from the same indices array handed to the selector.
                    trackSelector.selectInitialTracks(elements,
                                                      tracks,
                                                      indices);
                    manifest.applyTrackSelection(indices);
                    // Position 0 is not above 0, so seeking stays false and audio and subtitle
                    // sources start at once along with video.
                    rebalanceBuffers(0);
                }
            } else {
                // A non-2xx status is reported with the same code as an IOException.
                error = MediaPlayer.MEDIA_ERROR_IO;
                success = false;
            }
        } catch (MalformedURLException exc) {
            error = MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
        } catch (IOException exc) {
            error = MediaPlayer.MEDIA_ERROR_IO;
        }
        // Parsed or failed, the manifest needs its connection no longer.
        if (manifestConn != null) {
            manifestConn.disconnect();
        }

        // Error
        if (!success) {
            // arg1 carries the code, which CallbackHandler passes to onError.
            eventHandler.obtainMessage(1, error, 0).sendToTarget();
        }
    }

    /**
     * Select a new track for the given smooth streaming session
     *
     * @param index Track index
     * @param type  Track type
     */
    public void selectTrack(int index, TrackType type) {
        // Reset the track buffer
        trackBuffers.get(type).flush();

        // Deactivate the chunk source
        activeChunkSources.remove(type);

        // Attempt track selection
        int[] indices = manifest.getTrackIndices();
        final int[] elements = manifest.getElements();
        trackSelector.updateSelection(bandwidthMeter.getBitrateEstimate(),
                                      elements,
                                      indices);
        // indices is indexed by TrackType ordinal.
        manifest.selectTrack(type, indices[type.ordinal()]);

        // Restart the chunk source
        SampleDescription desc = manifest.getSampleDescription(type);
        // While a seek is pending, restarting is left to the seek path, which reads the
        // description from the manifest again.
        if (!seeking && desc != null) {
            // startChunkSource throws for a type that is still active. The remove above guarantees
            // this one is not.
            startChunkSource(type, desc, currentTimeUs);
        }
    }

    /**
     * Handle seek request message
     *
     * @param msg Handler message
     */
    public void onRebalanceRequest(Message msg) {
        // arg1 is the new position. -1, sent by reselectTracks, keeps running sources whose
        // description is unchanged.
        rebalanceBuffers(msg.arg1);
    }

    /**
     * Poll for chunks to download. This method should be called in a loop after
     * the smooth streaming source has been opened.
     */
    public void pollChunkSources() {
        // To make sure that buffering is balanced, always process the
        // stream with lowest playback time
        if (activeChunkSources.size() == 0) {
            // With no active source, polling stops until rebalanceBuffers schedules it again.
            return;
        }

        // Among sources whose buffer is not full (10000000 us, i.e. 10 s, at this type's weight),
        // the one with the least buffered time loads next. On ties the earlier EnumMap entry wins,
        // which is the lower ordinal.
        ChunkSampler chunkSource = null;
        for (Map.Entry<TrackType, ChunkSampler> entry : activeChunkSources.entrySet()) {
            ChunkSampler source = entry.getValue();
            final TrackType type = entry.getKey();
            final int weight = bufferWeights[type.ordinal()];
            if (chunkSource == null) {
                if (!source.isBufferFull(10000000L, weight)) {
                    chunkSource = source;
                }
            } else {
                if (!source.isBufferFull(10000000L, weight) &&
                        source.getBufferedTimeUs() < chunkSource.getBufferedTimeUs()) {
                    chunkSource = source;
                }
            }
        }

        // Attempt to download data from the next chunk source
        if (chunkSource != null) {
            // Load one chunk
            chunkSource.loadNextChunk();
            // Schedule next poll
            Message msg = handler.obtainMessage(SessionHandler.ON_POLL_CHUNK_SOURCES);
            // The next poll comes 10 ms after a chunk loads, or 1000 ms when every source is full.
            // Polling therefore never stops while sources exist.
            handler.sendMessageDelayed(msg, 10);
        } else {
            // We don't have any data to download but we still have to wake up
            // eventually
            Message msg = handler.obtainMessage(SessionHandler.ON_POLL_CHUNK_SOURCES);
            handler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * Try to balance track buffers
     *
     * @param timeUs New playback time
     */
    private void rebalanceBuffers(long timeUs) {
        // Any pending poll is dropped so that only the one scheduled at the end remains while
        // sources change.
        handler.removeMessages(SessionHandler.ON_POLL_CHUNK_SOURCES);

        // Gather current selected tracks
        final SampleDescription audioDesc = manifest.getSampleDescription(TrackType.AUDIO);
        final SampleDescription videoDesc = manifest.getSampleDescription(TrackType.VIDEO);
        final SampleDescription subDesc = manifest.getSampleDescription(TrackType.SUBTITLE);

        // Handle NULL audio and video descriptions
        if (audioDesc == null && videoDesc == null) {
            // Notify player
            eventHandler.obtainMessage(6).sendToTarget();
            // Message 6 is sent (no tracks). Nothing is started and polling is not rescheduled.
            return;
        }

        // Get the active track sources
        ChunkSampler audioSource = activeChunkSources.get(TrackType.AUDIO);
        // Any timeUs above -1 (initial load or seek) drops the running source. -1 drops it only
        // when the manifest's description differs by reference.
        if (audioSource != null &&
                (timeUs > -1 || audioSource.getSampleDescription() != audioDesc)) {
            activeChunkSources.remove(TrackType.AUDIO);
            audioSource = null;
        }
        ChunkSampler videoSource = activeChunkSources.get(TrackType.VIDEO);
        if (videoSource != null &&
                (timeUs > -1 || videoSource.getSampleDescription() != videoDesc)) {
            activeChunkSources.remove(TrackType.VIDEO);
            videoSource = null;
        }
        ChunkSampler subtitleSource = activeChunkSources.get(TrackType.SUBTITLE);
        if (subtitleSource != null &&
                (timeUs > -1 || subtitleSource.getSampleDescription() != subDesc)) {
            activeChunkSources.remove(TrackType.SUBTITLE);
            subtitleSource = null;
        }

        // Issue selected tracks notification
        eventHandler.obtainMessage(4,
                                   (subDesc != null) ? 1 : 0,
                                   0)
                    .sendToTarget();

        // Start the track sources if not started
        if (videoSource == null && videoDesc != null) {
            // Video starts first. A seek to a positive time sets seeking, so audio and subtitles
            // wait until SessionHandler handles ON_CHUNK_SOURCE_STATE state 2, which starts them
            // and clears seeking.
            startChunkSource(TrackType.VIDEO, videoDesc, timeUs);
            if (timeUs > 0) {
                seeking = true;
            }
        }
        if (!seeking && audioSource == null && audioDesc != null) {
            startChunkSource(TrackType.AUDIO, audioDesc, timeUs);
        }
        if (!seeking && subtitleSource == null && subDesc != null) {
            startChunkSource(TrackType.SUBTITLE, subDesc, timeUs);
        }

        // Rebalance the session buffers
        if (totalBudget > 0) {
            // Reset the budget
            bufferWeights[TrackType.VIDEO.ordinal()] = 0;
            // With totalBudget <= 0 this block is skipped and the weights keep their previous
            // values.
            bufferWeights[TrackType.AUDIO.ordinal()] = 0;
            bufferWeights[TrackType.SUBTITLE.ordinal()] = 0;

            // Accumulate track weights
            int trackWeights = 0;
            if (videoDesc != null) {
                // Each track's share is its sampleDescriptionIndex over the sum. Example: budget
                // 1000, video 2, audio 1, subtitle 1 gives a sum of 4, so subtitle gets 250, audio
                // 250 and video 1000 - 250 - 250 = 500.
                trackWeights += videoDesc.sampleDescriptionIndex;
            }
            if (audioDesc != null) {
                trackWeights += audioDesc.sampleDescriptionIndex;
            }
            if (subDesc != null) {
                trackWeights += subDesc.sampleDescriptionIndex;
            }

            // Assign weight to the subtitle track
            if (subDesc != null) {
                // If the sum is 0, the quotient is NaN and the cast gives 0, so the remainder goes
                // entirely to the last assigned track.
                double subtitleWeight = subDesc.sampleDescriptionIndex / (double) trackWeights;
                bufferWeights[TrackType.SUBTITLE.ordinal()] = (int) (subtitleWeight *
                        totalBudget);
            }

            // Assign weight to the audio track
            if (audioDesc != null) {
                if (videoDesc == null) {
                    // Only audio is available, take all the budget
                    bufferWeights[TrackType.AUDIO.ordinal()] =
                            totalBudget - bufferWeights[TrackType.SUBTITLE.ordinal()];
                } else {
                    // Use the weight
                    double audioWeight = audioDesc.sampleDescriptionIndex / (double) trackWeights;
                    bufferWeights[TrackType.AUDIO.ordinal()] = (int) (audioWeight * totalBudget);
                }
            }

            // Assign weight to the video track
            if (videoDesc != null) {
                // Video takes whatever is left, so rounding loss from the casts lands on video.
                bufferWeights[TrackType.VIDEO.ordinal()] = totalBudget -
                        bufferWeights[TrackType.AUDIO.ordinal()] -
                        bufferWeights[TrackType.SUBTITLE.ordinal()];
            }
        }

        // Kick off chunk source polling
        Message msg = handler.obtainMessage(SessionHandler.ON_POLL_CHUNK_SOURCES);
        // The first poll comes 500 ms after the rebalance.
        handler.sendMessageDelayed(msg, 500);
    }

    /**
     * Perform seek operation
     *
     * @param timeUs New position in [us]
     */
    private void performSeek(long timeUs) {
        // State messages still queued from chunk sources are discarded, so they cannot remove or
        // fail sources started for the new position.
        seeking = false;
        handler.removeMessages(SessionHandler.ON_CHUNK_SOURCE_STATE);

        // Flush all track buffers and lift their suspension
        trackBuffers.get(TrackType.AUDIO).flush();
        trackBuffers.get(TrackType.VIDEO).flush();
        trackBuffers.get(TrackType.SUBTITLE).flush();
        // seekTo suspended the buffers on the caller's thread. They are resumed only here, after
        // flushing on the session thread.
        trackBuffers.get(TrackType.AUDIO).setSeeking(false);
        trackBuffers.get(TrackType.VIDEO).setSeeking(false);
        trackBuffers.get(TrackType.SUBTITLE).setSeeking(false);

        // Attempt track selection
        int[] indices = manifest.getTrackIndices();
        final int[] elements = manifest.getElements();
        trackSelector.updateSelection(bandwidthMeter.getBitrateEstimate(),
                                      elements,
                                      indices);
        // The selection is refreshed with the current bandwidth estimate before sources restart.
        manifest.applyTrackSelection(indices);

        // Rebalance buffers
        rebalanceBuffers(timeUs);
    }

    /**
     * Start chunk source for the given track
     *
     * @param type     Track type that should be started
     * @param track    The track stream information
     * @param timeUs   Playback position in [us]
     */
    final void startChunkSource(TrackType type,
                                SampleDescription track,
                                long timeUs) {
        // Validate
        if (activeChunkSources.containsKey(type)) {
            // Only one source may run per type. Callers must remove the old entry first.
            throw new RuntimeException();
        }

        // Create chunk source
        int subtitleTrackIndex = -1;
        if (type == TrackType.SUBTITLE) {
            // Only subtitle sources receive a track index; the others get -1.
            subtitleTrackIndex = manifest.getTrackIndex(type);
        }
        activeChunkSources.put(type, new ChunkSampler(
                this,
                track,
                trackBuffers.get(type),
                type,
                timeUs,
                subtitleTrackIndex,
                defaultKeyId));
    }

    /**
     * Get a message that a chunk source can use to report its state
     * for the given track type.
     *
     * @param type Track type
     * @return The state message
     */
    public Message obtainStateMessage(TrackType type) {
        // SessionHandler reads the type from obj and the state (0, 1 or 2) from arg1.
        return handler.obtainMessage(SessionHandler.ON_CHUNK_SOURCE_STATE,
                                     type);
    }

    /**
     * Trigger track reselection based on the current bandwidth estimate
     */
    public boolean reselectTracks() {
        // Attempt adaptation
        int[] indices = manifest.getTrackIndices();
        // The arguments are passed in the same order as in performSeek: the element array, then
        // the index array that gets applied.
        final int[] elements = manifest.getElements();
        if (trackSelector.updateSelection(bandwidthMeter.getBitrateEstimate(),
                                          elements,
                                          indices)) {
            // Re-select tracks for all buffers
            manifest.applyTrackSelection(indices);

            // Rebalance the buffers with the new selection
            handler.obtainMessage(SessionHandler.ON_REBALANCE, -1, 0)
                   .sendToTarget();

            // Rebalancing runs later on the session thread with -1, which keeps sources whose
            // description is unchanged.
            return true;
        }

        return false;
    }

    /**
     * Get the current presentation duration
     *
     * @return Duration of presentation in [us]
     */
    public long getDuration() {
        return manifest.getDurationUs();
    }

    /**
     * Get the tracks for the current manifest
     *
     * @return List of tracks
     */
    public Format[] getTracks() {
        return manifest.getFormats();
    }

    /**
     * Seek to the given position
     *
     * @param timeUs Position to seek to in [us]
     */
    public void seekTo(long timeUs) {
        // Suspend and flush all track buffers
        trackBuffers.get(TrackType.AUDIO).setSeeking(true);
        // Buffers stay suspended until performSeek lifts the suspension on the session thread.
        trackBuffers.get(TrackType.VIDEO).setSeeking(true);
        trackBuffers.get(TrackType.SUBTITLE).setSeeking(true);
        trackBuffers.get(TrackType.AUDIO).flush();
        trackBuffers.get(TrackType.VIDEO).flush();
        trackBuffers.get(TrackType.SUBTITLE).flush();
        // Pending polls are dropped so no chunk loads into the flushed buffers before the seek is
        // handled.
        handler.removeMessages(SessionHandler.ON_POLL_CHUNK_SOURCES);
        // timeUs travels boxed as a Long in obj.
        handler.obtainMessage(SessionHandler.ON_SEEK,
                              timeUs)
               .sendToTarget();
    }

    /**
     * Select or deselect the stream element of the given index
     *
     * @param select True to select the element, false to deselect it
     * @param index  Index of the stream element (0 is the first)
     * @return Type of the element, or UNKNOWN when it has none or nothing changed
     */
    public TrackType chooseTrackType(boolean select, int index) {
        // Choose the track type
        TrackType type = manifest.chooseTrackType(select, index);
        // UNKNOWN posts nothing. Otherwise the selection happens later on the session thread, with
        // index in arg1.
        if (type != TrackType.UNKNOWN) {
            handler.obtainMessage(SessionHandler.ON_SELECT_TRACK,
                                  index,
                                  0,
                                  type)
                   .sendToTarget();
        }

        return type;
    }

    /**
     * Get index of a currently selected track for a given type
     *
     * @param type The track type
     * @return Selected track index
     */
    public int getTrackIndex(TrackType type) {
        return manifest.getTrackIndex(type);
    }

    /**
     * Release the smooth streaming source and its associated resources
     */
    public void release() {
        // Ask the session thread to release the chunk sources and quit
        handler.obtainMessage(SessionHandler.ON_RELEASE_SOURCE).sendToTarget();
    }

    /**
     * Append the given track vector to the stored tracks
     *
     * @param element TrackElement index
     * @param tracks  New tracks
     */
    public void addManifestTracks(int element, Vector tracks) {
        manifest.addTracks(element, tracks);
    }
}

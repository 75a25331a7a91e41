/*
 * Runs the control messages of a SmoothStreamingSession on the looper handed to it, which the
 * session gives from its own HandlerThread, so all session work happens on that one thread in
 * posting order. The session is held weakly; once it has been collected, every message is dropped.
 * Each code maps to one session call: arg1 and obj carry the parameters, and ON_CHUNK_SOURCE_STATE
 * carries a sub-state in arg1 with the TrackType in obj.
 */
package com.media.sample;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.media.sdk.core.TrackType;
import com.d.a.a.player.media.SampleHolder;
import com.media.sdk.core.player.sample.queue.TrackBuffer;

import java.lang.ref.WeakReference;
import java.util.Map;

class SessionHandler extends Handler {
    /**
     * Wrapped session reference
     */
    private final WeakReference sessionRef;
    /**
     * The looper decides which thread handleMessage runs on.
     */
    public SessionHandler(WeakReference sessionRef, Looper looper) {
        super(looper);
        this.sessionRef = sessionRef;
    }

    @Override
    public void handleMessage(Message msg) {
        // Get the source
        final SmoothStreamingSession source = (SmoothStreamingSession) sessionRef.get();
        // A session that is gone has nothing left to do.
        if (source == null) {
            return;
        }

        switch (msg.what) {
            // Every active sampler is released before the thread quits. quitSafely still delivers
            // messages already due but drops pending delayed ones, such as the next poll.
            case ON_RELEASE_SOURCE:
                // Release chunk source objects
                if (source.thread != null) {
                    // Stop all chunk sources
                    for (Map.Entry<TrackType, ChunkSampler> entry :
                            source.activeChunkSources.entrySet()) {
                        final ChunkSampler sampler = entry.getValue();
                        sampler.release();
                    }

                    // Kill the thread
                    source.thread.quitSafely();
                }
                break;

            case ON_LOAD_MANIFEST:
                SmoothStreamingSession.dispatchManifestLoad(source, msg);
                break;

            case ON_REBALANCE:
                source.onRebalanceRequest(msg);
                break;

            case ON_SEEK:
                // obj is the boxed Long posted by seekTo, and the cast unboxes it.
                SmoothStreamingSession.dispatchSeek(source, (long) msg.obj);
                break;

            case ON_POLL_CHUNK_SOURCES:
                source.pollChunkSources();
                break;

            case ON_SELECT_TRACK:
                // Posted by chooseTrackType, with the element index in arg1.
                source.selectTrack(msg.arg1, (TrackType) msg.obj);
                break;

            case ON_CHUNK_SOURCE_STATE:
                // Posted through obtainStateMessage, so obj is the reporting sampler's TrackType.
                switch (msg.arg1) {
                    case 0:
                        // All chunks loaded: end the track
                        TrackBuffer buffer = source.trackBuffers.get(msg.obj);
                        // Removing the sampler stops pollChunkSources from picking it again, and
                        // NOTHING_READ tells the reader that this track has ended.
                        source.activeChunkSources.remove(msg.obj);
                        buffer.setResult(SampleHolder.NOTHING_READ);
                        break;

                    case 1:
                        // Make the track buffer return an error
                        buffer = source.trackBuffers.get(msg.obj);
                        // Code 6 goes to the player's event handler before the buffer is failed.
                        source.eventHandler.obtainMessage(6)
                                .sendToTarget();
                        buffer.setResult(SampleHolder.ERROR);
                        source.activeChunkSources.remove(msg.obj);
                        break;

                    // This finishes a seek that rebalanceBuffers began with video only. A missing
                    // "timeus" value restarts at 0. startChunkSource throws if the type is still
                    // active.
                    case 2:
                        // Restart the active track sources
                        long timeUs = msg.getData().getLong("timeus", 0);
                        // Try tracks
                        final SampleDescription track = source.manifest.getSampleDescription(TrackType.AUDIO);
                        if (track != null) {
                            source.startChunkSource(TrackType.AUDIO, track, timeUs);
                        }

                        // Copy times
                        source.currentTimeUs = timeUs;
                        // Clearing seeking lets later selectTrack and rebalanceBuffers calls start
                        // audio and subtitle sources again.
                        source.seeking = false;

                        // Handle subtitles
                        final SampleDescription subtitle = source.manifest.getSampleDescription(TrackType.SUBTITLE);
                        if (subtitle != null) {
                            source.startChunkSource(TrackType.SUBTITLE, subtitle, timeUs);
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Release the session
     */
    static final int ON_RELEASE_SOURCE = 5;
    /**
     * Load the manifest
     */
    static final int ON_LOAD_MANIFEST = 0;
    /**
     * Perform a seek
     */
    static final int ON_SEEK = 4;
    /**
     * Rebalance the track buffers
     */
    static final int ON_REBALANCE = 3;
    /**
     * Poll the chunk sources
     */
    static final int ON_POLL_CHUNK_SOURCES = 1;
    /**
     * Select a track
     */
    static final int ON_SELECT_TRACK = 6;
    /**
     * Chunk source state change
     */
    static final int ON_CHUNK_SOURCE_STATE = 2;
}

/*
 * Runs the player's work on one looper thread by switching on each message's what code, acting on
 * a PlayerEngine that it reaches only through a weak reference. Setup runs in stages. Code 1
 * builds a media source for a file descriptor, HTTP URL or other URI and prepares it. Code 2
 * creates the audio, video and subtitle renderers and picks the clock, and codes 15 and 25 then
 * poll until the renderers are ready before starting that clock. Source and renderer events arrive
 * as codes 8 and 11 and are mostly forwarded to the engine's callbackHandler, while queries such
 * as 12, 13, 14, 16, 19 and 22 reply on a Handler passed in message.obj. Seeks are serialized
 * through currentSeekMessage and queuedSeekMessage, and code 10 tears the whole pipeline down.
 */
package com.d.a.a.player.media;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import com.media.sdk.core.BandwidthMeter;
import com.media.sdk.core.DataSource;
import com.media.sdk.core.Format;
import com.media.sdk.core.Metadata;
import com.media.sdk.core.SubtitleTrack;
import com.media.sdk.core.TrackSelector;
import com.media.sdk.core.TrackType;
import com.d.a.a.a.mp4.FrameworkExtractor;

import java.lang.ref.WeakReference;
import java.util.Vector;

class PlayerMessageHandler extends Handler {
    /**
     * Held weakly so a queued message does not keep the engine reachable; every message resolves
     * it first and does nothing once it is gone.
     */
    private final WeakReference owner;

    public PlayerMessageHandler(WeakReference owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message message) {
        // Shared by codes 8/5 and 17, where it turns false unless the enabling argument is 1;
        // other codes ignore it.
        boolean enabled = true;
        PlayerEngine engine = (PlayerEngine)this.owner.get();
        // An engine that is gone has no state left to change.
        if (engine == null) {
            return;
        }
        switch (message.what) {
            case -1:
                engine.notifyError(1);
                break;
            case 1:
                // A non-null obj is the Handler that waits for a Boolean preparation result; every
                // reply path clears listenerHandler afterwards, so each caller is answered at most
                // once.
                if (message.obj != null) {
                    engine.listenerHandler = (Handler)message.obj;
                }

                // The source kind is chosen in this order: an open file descriptor, then an HTTP
                // URL, then a URI the framework extractor supports, and otherwise the generic
                // extractor on the URI.
                if (engine.sourceFileDescriptor != null) {
                    try {
                        engine.mediaSource = new DataSourceExtractor(engine.sourceFileDescriptor, engine.sourceOffset, engine.sourceLength, engine.playerHandler);
                    } catch (IllegalArgumentException e) {
                        // The extractor is left unchanged; a missing one is reported below.
                    }
                } else if (DataReader.isHttpUrl(engine.sourceUri)) {
                    engine.mediaSource = new HttpSniffer(engine.sourceUri, engine.playerHandler, engine.bufferSize);
                } else if (FrameworkExtractor.isSupported(engine.sourceUri)) {
                    engine.mediaSource = new FrameworkExtractor(engine.sourceUri, engine.playerHandler, engine.bufferSize);
                } else {
                    engine.mediaSource = new DataSourceExtractor(engine.sourceUri, engine.sourceOffset, engine.sourceLength, engine.playerHandler, engine.bufferSize);
                }

                // A constructor never yields null, so a thrown IllegalArgumentException in the
                // descriptor branch is the only way to reach this with no source; the waiting
                // caller gets false before the unsupported-media error is raised.
                if (engine.mediaSource == null) {
                    if (engine.listenerHandler != null) {
                        Message reply = engine.listenerHandler.obtainMessage();
                        reply.obj = false;
                        reply.sendToTarget();
                        engine.listenerHandler = null;
                    }

                    engine.notifyError(MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
                } else {
                    // A meter or selector that codes 20 and 21 stored before any source existed is
                    // applied here, before prepare starts.
                    engine.mediaSource.setBandwidthMeter(engine.bandwidthMeter);
                    engine.mediaSource.setTrackSelector(engine.trackSelector);
                    engine.mediaSource.prepare();
                }
                break;
            case 2:
                // A selected index of -1 means no track of that type; with none of the three the
                // error is raised and, unlike a missing renderer, no retry is scheduled.
                boolean hasAudio = engine.mediaSource.getSelectedTrackIndex(TrackType.AUDIO) > -1;
                boolean hasVideo = engine.mediaSource.getSelectedTrackIndex(TrackType.VIDEO) > -1;
                boolean hasSubtitle = engine.mediaSource.getSelectedTrackIndex(TrackType.SUBTITLE) > -1;
                if (!hasAudio && !hasVideo && !hasSubtitle) {
                    engine.notifyError(MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
                    return;
                }

                // The audio renderer doubles as the clock, positioned in microseconds, so a stored
                // position of 2500 ms becomes 2,500,000.
                if (engine.audioRenderer == null) {
                    MediaFormat audioFormat = engine.mediaSource.getFormat(TrackType.AUDIO);
                    if (audioFormat != null) {
                        engine.audioRenderer = new AudioRenderer(audioFormat, engine.mediaSource, engine.audioSessionId, engine.playerHandler, engine.drmSession);
                        // -1.0 on either channel means no volume was ever set, so setVolume is
                        // skipped.
                        if (engine.leftVolume != -1.0F && engine.rightVolume != -1.0F) {
                            engine.audioRenderer.setVolume(engine.leftVolume, engine.rightVolume);
                        }

                        engine.clock = engine.audioRenderer;
                        engine.clock.seekTo(engine.currentPositionMs * 1000L);
                    }
                }

                // Video waits until the audio renderer exists or there is no audio track, so the
                // clock handed to it is already chosen; without audio a standalone PlaybackClock
                // is made at the current position.
                if ((engine.audioRenderer != null || !hasAudio) && engine.videoRenderer == null) {
                    MediaFormat videoFormat = engine.mediaSource.getFormat(TrackType.VIDEO);
                    if (videoFormat != null) {
                        if (engine.audioRenderer == null) {
                            engine.clock = new PlaybackClock(engine.playerHandler);
                            engine.clock.seekTo(engine.currentPositionMs * 1000L);
                        }

                        // A surface gets a full VideoRenderer that also takes the scaling mode and
                        // any size already reported through code 11/4; with no surface,
                        // SimpleVideoRenderer takes only the source and clock.
                        if (engine.videoSurface != null) {
                            engine.videoRenderer = new VideoRenderer(videoFormat, engine.mediaSource, engine.videoSurface, engine.clock, engine.playerHandler, engine.drmSession, engine.scalingMode, engine.pendingSources);
                            if (engine.videoWidth != 0 || engine.videoHeight != 0) {
                                engine.videoRenderer.setWidth(engine.videoWidth);
                                engine.videoRenderer.setHeight(engine.videoHeight);
                            }
                        } else {
                            engine.videoRenderer = new SimpleVideoRenderer(videoFormat, engine.mediaSource, engine.clock, engine.playerHandler);
                        }
                    }
                }

                // Subtitles follow the clock, so they are only built once audio or video setup has
                // produced one.
                if (hasSubtitle && engine.subtitleRenderer == null && engine.clock != null && engine.mediaSource.getFormat(TrackType.SUBTITLE) != null) {
                    engine.subtitleRenderer = new SubtitleRenderer(engine.mediaSource, engine.clock, engine.playerHandler);
                }

                // A speed set earlier through code 18 is applied to the freshly built clock and
                // video renderer.
                if (engine.clock != null) {
                    engine.clock.setPlaybackSpeed(engine.playbackSpeed);
                }

                if (engine.videoRenderer != null) {
                    engine.videoRenderer.setPlaybackSpeed(engine.playbackSpeed);
                }

                // A selected track whose format was still null has no renderer yet, so the same
                // setup runs again after 100 ms; once every selected track has one, code 15 starts
                // polling readiness 50 ms later.
                if (engine.audioRenderer == null && hasAudio || engine.videoRenderer == null && hasVideo || hasSubtitle && engine.subtitleRenderer == null) {
                    // Some renderer is still missing; try again shortly.
                    Message retry = engine.playerHandler.obtainMessage(2);
                    engine.playerHandler.sendMessageDelayed(retry, 100L);
                } else {
                    this.sendEmptyMessageAtTime(15, SystemClock.uptimeMillis() + 50L);
                }
                break;
            case 3:
                // After the flush, code 2 runs again to build whatever is missing, and both end
                // flags are cleared so a later end is reported again.
                engine.mediaSource.flush();
                engine.playerHandler.obtainMessage(2).sendToTarget();
                engine.videoEnded = false;
                engine.audioEnded = false;
                break;
            case 4:
                if (engine.videoRenderer != null) {
                    engine.videoRenderer.pause();
                }

                // When there is audio the clock is the audio renderer, so pausing the clock is
                // what pauses audio.
                if (engine.clock != null) {
                    engine.clock.pause();
                }

                if (engine.subtitleRenderer != null) {
                    engine.subtitleRenderer.pause();
                }
                break;
            case 6:
                // The current video renderer is released and code 2 builds one for the new
                // surface: a VideoRenderer for a surface, a SimpleVideoRenderer for null.
                engine.videoSurface = (Surface)message.obj;
                if (engine.videoRenderer != null) {
                    engine.videoRenderer.release();
                    engine.videoRenderer = null;
                    engine.playerHandler.obtainMessage(2).sendToTarget();
                }
                break;
            case 7:
                // Start is ignored while a seek runs or is queued, or while a seek (9), setup (2)
                // or readiness poll (15) is pending; code 15 itself starts playback when
                // playWhenReady is set.
                if (engine.currentSeekMessage == null && engine.queuedSeekMessage == null && !this.hasMessages(9) && !this.hasMessages(2) && !this.hasMessages(15)) {
                    if (engine.videoRenderer != null) {
                        engine.videoRenderer.start();
                    }

                    // The clock and subtitles start only once the video renderer reports ready,
                    // which code 25 keeps checking.
                    if (engine.videoRenderer != null && !engine.videoRenderer.isReady()) {
                        this.sendEmptyMessage(25);
                    } else {
                        if (engine.clock != null) {
                            engine.clock.start();
                        }

                        if (engine.subtitleRenderer != null) {
                            engine.subtitleRenderer.start();
                        }
                    }

                    engine.videoEnded = false;
                    engine.audioEnded = false;
                }
                break;
            case 8:
                // arg1 names the source event; most cases only relay it to callbackHandler or
                // raise an error.
                switch (message.arg1) {
                    case 1:
                        // Position at preparation, in ms, so 3,000,000 µs becomes 3000; it is
                        // copied into currentPositionMs when playback ends through code 11.
                        engine.preparedPositionMs = (int)(engine.mediaSource.getPositionUs() / 1000L);
                        // When initDrm succeeds and releaseDrm returns false, updateDrmSession
                        // runs instead of answering now; code 26 carries the same reply logic and
                        // also opens the DRM session.
                        boolean prepared = engine.initDrm();
                        if (prepared && !engine.releaseDrm()) {
                            engine.updateDrmSession();
                        } else {
                            if (engine.listenerHandler != null) {
                                Message reply = engine.listenerHandler.obtainMessage();
                                reply.obj = prepared;
                                reply.sendToTarget();
                                engine.listenerHandler = null;
                            } else if (prepared) {
                                // With no caller waiting, success is announced as callback 1
                                // instead.
                                engine.callbackHandler.obtainMessage(1).sendToTarget();
                            }

                            if (prepared) {
                                engine.updateVideoSize(engine.mediaSource.getParameters());
                            }
                        }
                        break;
                    case 2:
                        if (engine.listenerHandler != null) {
                            Message failure = engine.listenerHandler.obtainMessage();
                            failure.obj = false;
                            failure.sendToTarget();
                            engine.listenerHandler = null;
                        }

                        engine.notifyError(message.arg2);
                        break;
                    case 3:
                        engine.callbackHandler.obtainMessage(4).sendToTarget();
                        break;
                    case 4:
                        engine.callbackHandler.obtainMessage(5).sendToTarget();
                        break;
                    case 5:
                        // arg2 of 1 enables subtitles: a renderer is created and started when a
                        // clock exists, and disabling releases any existing one.
                        if (message.arg2 != 1) {
                            enabled = false;
                        }

                        if (engine.subtitleRenderer == null && enabled && engine.clock != null) {
                            engine.subtitleRenderer = new SubtitleRenderer(engine.mediaSource, engine.clock, engine.playerHandler);
                            engine.subtitleRenderer.start();
                        } else if (engine.subtitleRenderer != null && !enabled) {
                            engine.subtitleRenderer.release();
                            engine.subtitleRenderer = null;
                        }
                        break;
                    case 6:
                        engine.callbackHandler.obtainMessage(10, message.obj).sendToTarget();
                        break;
                    case 7:
                        engine.notifyError(MediaPlayer.MEDIA_ERROR_IO);
                        break;
                    case 8:
                        engine.callbackHandler.obtainMessage(13, message.arg2, 0).sendToTarget();
                }
                break;
            case 9:
                // Only the newest seek runs: one that arrives while later seeks are still queued
                // is dropped. With none running it starts at once. With one running it becomes
                // queuedSeekMessage, replacing any earlier queued seek, unless it targets
                // pendingSeekMs.
                if (engine.currentSeekMessage == null) {
                    if (!this.hasMessages(9)) {
                        engine.currentSeekMessage = message;
                        engine.performSeek(message.arg1, false);
                    }
                } else if (!this.hasMessages(9) && message.arg1 != engine.pendingSeekMs) {
                    engine.queuedSeekMessage = engine.playerHandler.obtainMessage(9, message.arg1, -1);
                }
                break;
            case 10:
                // Pending messages are removed first so that no retry or poll (2, 15, 25) runs
                // against released objects.
                engine.playerHandler.removeCallbacksAndMessages(null);
                if (engine.videoRenderer != null) {
                    engine.videoRenderer.pause();
                    engine.videoRenderer.release();
                }

                if (engine.audioRenderer != null) {
                    engine.audioRenderer.release();
                }

                if (engine.clock != null) {
                    engine.clock.release();
                }

                if (engine.subtitleRenderer != null) {
                    engine.subtitleRenderer.pause();
                    engine.subtitleRenderer.release();
                }

                if (engine.mediaSource != null) {
                    engine.mediaSource.release();
                }

                if (engine.drmSession != null) {
                    engine.drmSession.release();
                    engine.drmSession = null;
                }

                // Nulling every field lets code 1 build a fresh pipeline on this handler.
                engine.videoRenderer = null;
                engine.audioRenderer = null;
                engine.subtitleRenderer = null;
                engine.clock = null;
                engine.mediaSource = null;
                // The next source reports its own first error.
                engine.errorNotified = false;
                // arg1 of 1 also ends the player thread; any other value keeps it for another
                // source.
                if (message.arg1 == 1) {
                    engine.playerThread.quit();
                    engine.playerHandler = null;
                    engine.playerThread = null;
                }

                // Sent last, so anything waiting on messageSender sees the fully reset state.
                engine.messageSender.signalReleased();
                break;
            case 11:
                // arg1 names the renderer event.
                switch (message.arg1) {
                    case -1:
                        engine.notifyError(message.arg2);
                        return;
                    case 1:
                        // An audio end completes playback only when there is no video or video has
                        // already ended; the audioEnded check keeps completion (callback 8) from
                        // firing twice.
                        if (engine.videoRenderer == null || engine.videoEnded) {
                            if (!engine.audioEnded) {
                                engine.currentPositionMs = engine.preparedPositionMs;
                                engine.callbackHandler.obtainMessage(8).sendToTarget();
                            }
                        }

                        engine.audioEnded = true;
                        break;
                    case 2:
                        // Without audio the clock is a PlaybackClock, so it is paused when video
                        // ends.
                        if (engine.audioRenderer == null) {
                            engine.clock.pause();
                        }

                        if (engine.audioRenderer == null || engine.audioEnded) {
                            if (!engine.videoEnded) {
                                engine.currentPositionMs = engine.preparedPositionMs;
                                engine.callbackHandler.obtainMessage(8).sendToTarget();
                            }
                        }

                        engine.videoEnded = true;
                        break;
                    case 3:
                        // Cues are forwarded only if they come from the currently selected
                        // subtitle track, so cues from a track switched away are dropped.
                        int subtitleIndex = engine.mediaSource.getSelectedTrackIndex(TrackType.SUBTITLE);
                        if (((SubtitleTrack)message.obj).getIndex() == subtitleIndex) {
                            engine.callbackHandler.obtainMessage(7, message.obj).sendToTarget();
                        }
                        break;
                    case 4:
                        engine.videoWidth = message.getData().getInt("widt");
                        engine.videoHeight = message.getData().getInt("heig");
                        // Rotation swaps the reported size, so 1920x1080 at 90 degrees is stored
                        // and reported as 1080x1920.
                        if (engine.rotationDegrees == 90 || engine.rotationDegrees == 270) {
                            int swap = engine.videoWidth;
                            engine.videoWidth = engine.videoHeight;
                            engine.videoHeight = swap;
                        }

                        if (engine.callbackHandler != null) {
                            engine.callbackHandler.obtainMessage(9, engine.videoWidth, engine.videoHeight).sendToTarget();
                        }
                        break;
                    case 6:
                        // Position reports are ignored while an audio flush is pending, until arg1
                        // 7 clears the flag; the write holds stateLock because code 12 reads under
                        // it.
                        if (!engine.audioFlushPending) {
                            synchronized (engine.stateLock) {
                                engine.currentPositionMs = message.arg2;
                            }
                        }
                        break;
                    case 7:
                        engine.audioFlushPending = false;
                        break;
                    case 8:
                        if (engine.callbackHandler != null) {
                            engine.callbackHandler.obtainMessage(12).sendToTarget();
                        }
                        break;
                    case 9:
                        // The seek finished. A queued seek is sent next; otherwise a user seek is
                        // reported as callback 6 and an internal one only updates the position.
                        // Seek state is cleared in both cases, so the re-sent queued message
                        // starts at once in code 9.
                        if (engine.queuedSeekMessage != null) {
                            engine.playerHandler.sendMessage(engine.queuedSeekMessage);
                            engine.queuedSeekMessage = null;
                        } else {
                            if (!engine.internalSeek) {
                                engine.callbackHandler.obtainMessage(6).sendToTarget();
                            } else {
                                engine.currentPositionMs = message.arg2;
                            }

                            engine.internalSeek = false;
                        }

                        engine.currentSeekMessage = null;
                        engine.videoStartPending = false;
                        engine.pendingSeekMs = -1L;
                }
                break;
            case 12:
                // Queries answer on the Handler passed in obj; the position is read under
                // stateLock to match the write in 11/6.
                Message positionReply = ((Handler)message.obj).obtainMessage();
                synchronized (engine.stateLock) {
                    positionReply.obj = engine.currentPositionMs;
                }
                positionReply.sendToTarget();
                break;
            case 13:
                Message heightReply = ((Handler)message.obj).obtainMessage();
                heightReply.obj = engine.videoHeight;
                heightReply.sendToTarget();
                break;
            case 14:
                // The duration is that of the longest track; starting at -1000 µs makes an empty
                // track list reply -1 ms, and tracks of 5,000,000 and 4,200,000 µs reply 5000.
                long durationUs = -1000L;
                for (Format track : engine.mediaSource.getTracks()) {
                    durationUs = Math.max(durationUs, track.durationUs);
                }

                Message durationReply = ((Handler)message.obj).obtainMessage();
                durationReply.obj = (int) (durationUs / 1000L);
                durationReply.sendToTarget();
                break;
            case 15:
                // Polls every 50 ms until both video and audio are ready. Without playWhenReady
                // and with no video start pending, a seek to the current position runs with the
                // internal flag. With playWhenReady, video starts first and code 25 starts the
                // clock once a frame is ready, checking every 3 ms.
                if (engine.isVideoReady() && engine.isAudioReady()) {
                    synchronized (engine) {
                        if (!engine.playWhenReady && !engine.videoStartPending && engine.mediaSource.isReadyToSeek()) {
                            engine.performSeek(engine.currentPositionMs, true);
                        }

                        if (engine.playWhenReady) {
                            if (engine.videoRenderer != null) {
                                engine.videoRenderer.start();
                                Message readyCheck = engine.playerHandler.obtainMessage(25);
                                engine.playerHandler.sendMessageAtTime(readyCheck, SystemClock.uptimeMillis() + 3L);
                            } else {
                                if (engine.subtitleRenderer != null) {
                                    engine.subtitleRenderer.start();
                                }

                                engine.clock.start();
                            }
                        }
                    }
                } else {
                    Message poll = engine.playerHandler.obtainMessage(15);
                    engine.playerHandler.sendMessageDelayed(poll, 50L);
                }
                break;
            case 16:
                Format[] tracks = engine.mediaSource.getTracks();
                Message tracksReply = ((Handler)message.obj).obtainMessage();
                tracksReply.obj = tracks;
                tracksReply.sendToTarget();
                break;
            case 17:
                // arg1 of 1 enables and arg2 is the track index; a non-null Vector in obj first
                // replaces the track list for that index.
                if (message.arg1 != 1) {
                    enabled = false;
                }

                Vector trackList = (Vector)message.obj;
                if (trackList != null) {
                    engine.mediaSource.setTrackList(message.arg2, trackList);
                }

                // selectTrack returns the type that changed, and only that renderer is touched:
                // audio or video is flushed, while subtitles get a new started renderer or lose
                // the old one.
                TrackType selectedType = engine.mediaSource.selectTrack(enabled, message.arg2);
                if (selectedType == TrackType.AUDIO && engine.audioRenderer != null) {
                    engine.audioRenderer.flush();
                } else if (selectedType == TrackType.VIDEO && engine.videoRenderer != null) {
                    engine.videoRenderer.flush();
                } else if (selectedType == TrackType.SUBTITLE) {
                    if (enabled) {
                        if (engine.clock != null) {
                            if (engine.subtitleRenderer != null) {
                                engine.subtitleRenderer.release();
                            }

                            engine.subtitleRenderer = new SubtitleRenderer(engine.mediaSource, engine.clock, engine.playerHandler);
                            engine.subtitleRenderer.start();
                        }
                    } else if (engine.subtitleRenderer != null) {
                        engine.subtitleRenderer.release();
                        engine.subtitleRenderer = null;
                    }
                }
                break;
            case 18:
                if (engine.clock != null) {
                    // The speed is also stored so renderers built later by code 2 get it.
                    engine.clock.setPlaybackSpeed((Float)message.obj);
                }

                if (engine.videoRenderer != null) {
                    engine.videoRenderer.setPlaybackSpeed((Float)message.obj);
                }

                engine.playbackSpeed = (Float)message.obj;
                break;
            case 19:
                Metadata metadata = engine.mediaSource.getParameters();
                Message metadataReply = ((Handler)message.obj).obtainMessage();
                metadataReply.obj = metadata;
                metadataReply.sendToTarget();
                break;
            case 20:
                // Before code 1 creates a source the meter is only stored, and code 1 applies it
                // later; code 21 does the same for the track selector.
                if(engine.mediaSource==null) {
                    engine.bandwidthMeter = (BandwidthMeter) message.obj;
                    return;
                }
                engine.mediaSource.setBandwidthMeter((BandwidthMeter) message.obj);
                break;
            case 21:
                if(engine.mediaSource==null) {
                    engine.trackSelector = (TrackSelector) message.obj;
                    return;
                }
                engine.mediaSource.setTrackSelector((TrackSelector) message.obj);
                break;
            case 22:
                DataSource source = engine.mediaSource.getSource();
                Message sourceReply = ((Handler)message.obj).obtainMessage();
                // A missing source is answered with Integer 0, so the receiver has to check the
                // reply's type.
                sourceReply.obj = source == null ? Integer.valueOf(0) : source;
                sourceReply.sendToTarget();
                break;
            case 24:
                // Stored so a video renderer built later by code 2 gets the same mode.
                engine.scalingMode = message.arg1;
                if (engine.videoRenderer != null) {
                    engine.videoRenderer.setScalingMode(message.arg1);
                }
                break;
            case 25:
                if (engine.videoRenderer != null) {
                    // Rechecked every 3 ms until the video renderer has a frame ready, then
                    // subtitles and the clock start together; with no video renderer nothing
                    // happens.
                    if (engine.videoRenderer.isReady()) {
                        if (engine.subtitleRenderer != null) {
                            engine.subtitleRenderer.start();
                        }

                        engine.clock.start();
                    } else {
                        Message recheck = engine.playerHandler.obtainMessage(25);
                        engine.playerHandler.sendMessageAtTime(recheck, SystemClock.uptimeMillis() + 3L);
                    }

                }
                break;
            case 26:
                // Outcome of the deferred DRM preparation: it is answered like code 8/1, then
                // success opens the DRM session with an EventForwarder and reports the video size,
                // while failure raises arg1 as the error.
                boolean success = (Boolean)message.obj;
                if (engine.listenerHandler != null) {
                    Message successReply = engine.listenerHandler.obtainMessage();
                    successReply.obj = success;
                    successReply.sendToTarget();
                    engine.listenerHandler = null;
                } else if (success) {
                    engine.callbackHandler.obtainMessage(1).sendToTarget();
                }

                if (success) {
                    engine.drmSession.open(engine.appContext, new EventForwarder(engine));
                    engine.updateVideoSize(engine.mediaSource.getParameters());
                } else {
                    engine.notifyError(message.arg1);
                }

        }
    }
}

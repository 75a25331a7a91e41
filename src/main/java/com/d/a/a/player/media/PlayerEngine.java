/*
 * Controls playback: most calls become numbered messages for a PlayerMessageHandler on a dedicated
 * "Player" HandlerThread, while setDataSource and setVolume act directly. Events go back through
 * the caller's callbackHandler: seek completion as message 6, the first error as message 3, a
 * video size change as message 9 and other events as message 11. Position and duration queries
 * block in MessageSender until the player thread answers. Package-private fields and methods hold
 * the renderers, media source, clock, seek state and DRM session.
 */
package com.d.a.a.player.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import com.media.sdk.core.BandwidthMeter;
import com.media.sdk.core.Metadata;
import com.media.sdk.core.TrackSelector;
import com.media.sdk.core.TrackType;
import com.media.sdk.core.player.drm.CryptoProvider;
import com.media.sdk.core.player.drm.DrmException;
import com.media.sdk.core.player.drm.DrmSchemes;
import com.media.sdk.core.player.drm.DrmSessionFactory;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class PlayerEngine {
    final Handler callbackHandler;
    final MessageSender messageSender;
    /**
     * Last known position in ms; getCurrentPositionMs reads it under stateLock.
     */
    int currentPositionMs = 0;
    PlayerMessageHandler playerHandler;
    HandlerThread playerThread;
    /**
     * -1 until setVolume stores a value in 0..1.
     */
    float leftVolume = -1;
    float rightVolume = -1;
    final Context appContext;
    int videoWidth = -1;
    AudioRenderer audioRenderer;
    VideoRenderer videoRenderer;
    SubtitleRenderer subtitleRenderer;
    Surface videoSurface;
    BaseRenderer mediaSource;
    /**
     * Target in ms of the seek in progress, or -1 when none is; while it is set, performSeek keeps
     * the earlier target.
     */
    long pendingSeekMs = -1;
    int audioSessionId = 0;
    TrackSelector trackSelector;
    boolean internalSeek = false;
    boolean audioFlushPending = false;
    final HashMap pendingSources;
    final Object stateLock = new Object();
    BandwidthMeter bandwidthMeter;
    /**
     * Created by initDrm, closed by releaseDrm.
     */
    CryptoProvider drmSession;
    String sourceUri;
    long sourceOffset;
    long sourceLength;
    FileDescriptor sourceFileDescriptor;
    /**
     * performSeek moves it to the seek target in microseconds.
     */
    PlaybackControl clock;
    int bufferSize = -1;
    int videoHeight = 0;
    int rotationDegrees = 0;
    int scalingMode = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    int preparedPositionMs;
    float playbackSpeed = 1.0f;
    boolean playWhenReady = false;
    Message currentSeekMessage;
    Message queuedSeekMessage;
    boolean videoStartPending = false;
    boolean audioEnded;
    boolean videoEnded;
    boolean errorNotified = false;
    int pendingErrorCode;
    Handler listenerHandler;

    /**
     * A positive sessionId is used as given; zero or negative asks AudioSessionIds for a new one.
     * The thread is started before the handler is built, because the handler needs its looper.
     */
    public PlayerEngine(Handler handler, Context context, int sessionId) {
        this.appContext = context;
        if (sessionId > 0) {
            this.audioSessionId = sessionId;
        } else {
            this.audioSessionId = AudioSessionIds.getAudioSessionId(this.appContext);
        }
        this.pendingSources = new HashMap();
        this.playerThread = new HandlerThread("Player");
        this.playerThread.start();
        this.playerHandler = new PlayerMessageHandler(new WeakReference(this), this.playerThread.getLooper());
        this.callbackHandler = handler;
        this.messageSender = new MessageSender();
    }

    public void setVideoSurface(Surface surface) {
        this.playerHandler.obtainMessage(6, surface).sendToTarget();
    }

    /**
     * Only stores the values and drops any earlier file descriptor; no message is sent.
     */
    public void setDataSource(String path, long offset, long length) {
        this.sourceUri = path;
        this.sourceFileDescriptor = null;
        this.sourceOffset = offset;
        this.sourceLength = length;
    }

    /**
     * Throws for either value outside 0..1 before anything changes; an existing audio renderer
     * gets the new values at once.
     */
    public void setVolume(float left, float right) {
        if (left < 0 || left > 1.0f
                || right < 0 || right > 1.0f) {
            throw new IllegalArgumentException("Volume must be between 0.0 and 1.0");
        }
        this.leftVolume = left;
        this.rightVolume = right;
        if (this.audioRenderer != null) {
            this.audioRenderer.setVolume(this.leftVolume, this.rightVolume);
        }
    }

    /**
     * Queues message 1 and returns before the player thread handles it.
     */
    public void prepare() {
        this.playerHandler.obtainMessage(1).sendToTarget();
    }

    /**
     * playWhenReady is set on the caller's thread before message 3 is queued.
     */
    public synchronized void start() {
        this.playWhenReady = true;
        this.playerHandler.obtainMessage(3).sendToTarget();
    }

    public synchronized void pause() {
        this.playWhenReady = false;
        this.playerHandler.obtainMessage(4).sendToTarget();
    }

    /**
     * Like start(), but sends message 7 instead of 3.
     */
    public synchronized void resume() {
        this.playWhenReady = true;
        this.playerHandler.sendEmptyMessage(7);
    }

    /**
     * Put at the front of the queue so it runs before commands already waiting. arg1 0 marks stop;
     * reset() sends the same message 10 with arg1 1.
     */
    public synchronized void stop() {
        this.playWhenReady = false;
        Message message = this.playerHandler.obtainMessage(10, 0, 0);
        this.playerHandler.sendMessageAtFrontOfQueue(message);
    }

    public synchronized void seekTo(int seekTime) {
        Message message = this.playerHandler.obtainMessage(9, seekTime, -1);
        // If the source is not created or not enabled yet, the seek is posted 200 ms later instead
        // of immediately.
        if (this.mediaSource != null && this.mediaSource.isEnabled()) {
            message.sendToTarget();
        } else {
            this.playerHandler.sendMessageAtTime(message, SystemClock.uptimeMillis() + 200);
        }
    }

    public void setPlaybackSpeed(float speed) {
        this.playerHandler.obtainMessage(18, speed).sendToTarget();
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    /**
     * select travels as arg1 (1 or 0), trackType as arg2 and the index vector as obj.
     */
    public void selectTrack(boolean select, int trackType, Vector trackIndexes) {
        this.playerHandler.obtainMessage(17, select ? 1 : 0, trackType, trackIndexes).sendToTarget();
    }

    public int getCurrentPositionMs() {
        synchronized (this.stateLock) {
            return this.currentPositionMs;
        }
    }

    public synchronized void reset() {
        Message message = this.playerHandler.obtainMessage(10, 1, 0);
        this.playerHandler.sendMessageAtFrontOfQueue(message);
    }

    /**
     * Blocks until the player thread answers message 12; a null answer becomes 0, while
     * getDuration turns a null answer to message 14 into -1.
     */
    public int getCurrentPosition() {
        Object objectTime = this.messageSender.sendAndWait(this.playerHandler.obtainMessage(12));
        return objectTime != null ? (int)objectTime : 0;
    }

    public int getDuration() {
        Object objectDuration = this.messageSender.sendAndWait(this.playerHandler.obtainMessage(14));
        return objectDuration != null ? (int)objectDuration : -1;
    }

    /**
     * The event type travels as arg1 and the data as obj.
     */
    void postEvent(int eventType, Object data) {
        this.callbackHandler.obtainMessage(11, eventType, 0, data).sendToTarget();
    }

    /**
     * Takes width and height when present and swaps them for a 90 or 270 degree rotation, so
     * 1920x1080 rotated 90 is reported as 1080x1920. Message 9 is sent only if width or height was
     * present.
     */
    void updateVideoSize(Metadata videoFormat) {
        if (videoFormat != null) {
            boolean sizeUpdated = false;
            if (videoFormat.has("widt")) {
                this.videoWidth = videoFormat.getInt("widt");
                sizeUpdated = true;
            }
            if (videoFormat.has("heig")) {
                this.videoHeight = videoFormat.getInt("heig");
                sizeUpdated = true;
            }
            if (videoFormat.has("rotation-degrees")) {
                this.rotationDegrees = videoFormat.getInt("rotation-degrees");
            }
            if (this.rotationDegrees == 90 || this.rotationDegrees == 270) {
                int widthTemp = this.videoWidth;
                this.videoWidth = this.videoHeight;
                this.videoHeight = widthTemp;
            }
            if (sizeUpdated && this.callbackHandler != null) {
                this.callbackHandler.obtainMessage(9, this.videoWidth, this.videoHeight).sendToTarget();
            }
        }
    }

    /**
     * seekTime is in milliseconds, and the source and clock receive it times 1000 in
     * microseconds. Message 6 on callbackHandler signals that the seek is complete.
     */
    void performSeek(int seekTime, boolean internal) {
        // The seek is skipped, and only completion is reported, when the source is disabled,
        // target and position are both 0 and neither renderer exists.
        if (!(!this.mediaSource.isEnabled() && seekTime == 0 && this.currentPositionMs == 0 && this.audioRenderer == null && this.videoRenderer == null)) {
            this.internalSeek = internal;
            this.currentPositionMs = seekTime;
            // While a seek is in flight it keeps its target; only internalSeek and
            // currentPositionMs take the new values.
            if (this.pendingSeekMs >= 0) {
                return;
            }
            this.pendingSeekMs = seekTime;
            if (this.clock != null) {
                this.clock.seekTo(this.pendingSeekMs * 1000);
            }
            if (this.audioRenderer != null) {
                this.audioFlushPending = true;
                this.audioRenderer.flush();
            }
            if (this.videoRenderer != null) {
                this.videoRenderer.flush();
                this.videoRenderer.onSeek();
            }
            if (this.subtitleRenderer != null) {
                this.subtitleRenderer.flush();
            }
            this.mediaSource.seekTo(this.pendingSeekMs * 1000);
            // With neither an audio nor a video renderer, completion is reported as soon as the
            // source has been told to seek.
            if (this.videoRenderer == null && this.audioRenderer == null) {
                this.pendingSeekMs = -1;
                this.currentSeekMessage = null;
                this.callbackHandler.obtainMessage(6).sendToTarget();
            } else if (this.videoRenderer == null && this.mediaSource.getSelectedTrackIndex(TrackType.VIDEO) == -1 && (this.audioRenderer != null || this.mediaSource.getSelectedTrackIndex(TrackType.AUDIO) > -1)) {
                this.pendingSeekMs = -1;
                this.currentSeekMessage = null;
                this.callbackHandler.obtainMessage(6).sendToTarget();
            } else {
                // With an enabled source and a video renderer, this branch posts no message 6 and
                // keeps pendingSeekMs set; videoStartPending marks that the video renderer was
                // restarted for the seek.
                if (this.mediaSource.isEnabled() && this.videoRenderer != null) {
                    this.videoStartPending = true;
                    this.videoRenderer.start();
                } else {
                    this.callbackHandler.obtainMessage(6).sendToTarget();
                    this.pendingSeekMs = -1;
                    this.currentSeekMessage = null;
                }
                if (this.mediaSource.isEnabled() && this.subtitleRenderer != null) {
                    this.subtitleRenderer.start();
                }
            }
        } else {
            // Nothing is loaded yet and the position is already zero.
            this.callbackHandler.obtainMessage(6).sendToTarget();
            this.currentSeekMessage = null;
            this.queuedSeekMessage = null;
        }
    }

    /**
     * True when no video track is selected, or the video renderer exists and is ready;
     * isAudioReady applies the same rule to audio.
     */
    final boolean isVideoReady() {
        return (this.mediaSource.getSelectedTrackIndex(TrackType.VIDEO) == -1) || (this.videoRenderer != null && this.videoRenderer.isReady());
    }

    final boolean isAudioReady() {
        return (this.mediaSource.getSelectedTrackIndex(TrackType.AUDIO) == -1) || (this.audioRenderer != null && this.audioRenderer.isReady());
    }

    final void notifyError(int errorCode) {
        // Only the first error of a source is reported. Renderers are paused and the code is sent
        // as arg1 of message 3.
        if (!this.errorNotified) {
            this.errorNotified = true;
            if (this.videoRenderer != null) {
                this.videoRenderer.pause();
            }
            if (this.audioRenderer != null) {
                this.audioRenderer.pause();
            }
            if (this.subtitleRenderer != null) {
                this.subtitleRenderer.pause();
            }
            this.callbackHandler.obtainMessage(3, errorCode, 0).sendToTarget();
        }
    }

    /**
     * Returns false only when DRM setup fails. A session starts only if none exists and the hex
     * form of the source's uudm bytes equals the one fixed identifier. The pssh bytes go to the
     * factory under SCHEME_UUID. A DrmException reports its own code; a missing context,
     * unsupported scheme or runtime failure reports -2000.
     */
    final boolean initDrm() {
        Metadata formatParams;
        boolean drmInitialized = true;
        boolean isDrm = false;
        formatParams = this.mediaSource.getParameters();
        if (this.drmSession == null && formatParams.has("uudm")) {
            byte[] uuidBytes = formatParams.getBytes("uudm");
            if (CryptoFactory.toHex(uuidBytes).equals("9A04F07998404286AB92E65BE0885F95")) {
                isDrm = true;
            }
        }
        if (isDrm) {
            if (this.appContext == null) {
                drmInitialized = false;
                this.notifyError(-2000);
            } else {
                try {
                    Map drmSessionData = new HashMap();
                    byte[] psshBytes = formatParams.getBytes("pssh");
                    drmSessionData.put(DrmSchemes.SCHEME_UUID, psshBytes);
                    this.drmSession = DrmSessionFactory.createSession(DrmSchemes.SCHEME_UUID, drmSessionData);
                    this.drmSession.prepare();
                } catch (DrmException exception) {
                    this.notifyError(exception.getErrorCode());
                    return false;
                } catch (UnsupportedSchemeException | RuntimeException exception) {
                    drmInitialized = false;
                    this.notifyError(-2000);
                }
            }
        }
        return drmInitialized;
    }

    /**
     * Returns true when there is no session or closing succeeds, and false when close() throws;
     * the field is not cleared here.
     */
    final boolean releaseDrm() {

        if (this.drmSession != null) {
            try {
                this.drmSession.close();
            } catch (DrmException exception) {
                return false;
            } catch (IllegalArgumentException iae) {
                return false;
            } catch (RuntimeException re) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes the source mime type, a key type and playerHandler to the session's configure(); does
     * nothing without a session.
     */
    final void updateDrmSession() {
        if (this.drmSession != null) {
            Metadata formatParams = this.mediaSource.getParameters();
            // Streaming keys are asked for when the source has ended, offline keys otherwise.
            int keyType = this.mediaSource.isEnded() ? MediaDrm.KEY_TYPE_STREAMING : MediaDrm.KEY_TYPE_OFFLINE;
            this.drmSession.configure(formatParams.getString("mime"), keyType, this.playerHandler);
        }
    }

}

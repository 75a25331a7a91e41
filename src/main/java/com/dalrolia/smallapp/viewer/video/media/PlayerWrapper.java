/*
 * setDataSource creates the PlayerEngine and ties it to the events Handler. The handler turns each
 * engine message into the prepared, playing and completed flags or the video size, and calls the
 * matching listener. The public methods either forward to the engine or answer from those flags.
 * Calls need the order setDataSource, prepareAsync, wait for onPrepared, then start. prepareAsync,
 * start, seekTo, setSpeed and setVolume use the engine unchecked, so they need setDataSource first
 * and nothing after release.
 */
package com.dalrolia.smallapp.viewer.video.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.d.a.a.player.media.PlayerEngine;
import com.dalrolia.player.PlayerCompletionListener;
import com.dalrolia.player.PlayerErrorListener;
import com.dalrolia.player.PlayerInfoListener;
import com.dalrolia.player.PlayerPreparedListener;
import com.dalrolia.player.VideoPlayer;
import com.media.sdk.core.SubtitleTrack;

import java.io.File;

/**
 * The player for DASH (.mpd) streams, the app's way into the media engine: the video viewer's
 * calls and callbacks of VideoPlayer, played by a PlayerEngine, which reports on the main
 * thread. Subtitles go to the info listener.
 */
public class PlayerWrapper extends VideoPlayer {
    private PlayerEngine engine;
    private Uri dataSource;
    private PlayerPreparedListener preparedListener;
    private PlayerErrorListener errorListener;
    private PlayerCompletionListener completionListener;
    private PlayerInfoListener infoListener;
    /**
     * prepared is set only by message 1 and cleared by stop and release; started and completed
     * choose how start() proceeds.
     */
    private boolean prepared;
    private boolean started;
    private boolean playing;
    private boolean completed;
    /**
     * Stay 0 until message 9 reports the size.
     */
    private int videoWidth;
    private int videoHeight;

    private final Handler events = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // What a released engine still sent is dropped.
            if (engine == null) {
                return;
            }
            switch (message.what) {
                case 1:
                    prepared = true;
                    if (preparedListener != null) {
                        preparedListener.onPrepared(PlayerWrapper.this);
                    }
                    break;
                case 3:
                    playing = false;
                    // The error listener gets MEDIA_ERROR_UNKNOWN with arg1 as the extra. With no
                    // listener, or when it returns false, completion is reported too, so an
                    // unhandled error ends playback like the stream's end.
                    if ((errorListener == null || !errorListener.onError(PlayerWrapper.this, MEDIA_ERROR_UNKNOWN, message.arg1))
                            && completionListener != null) {
                        completionListener.onCompletion(PlayerWrapper.this);
                    }
                    break;
                case 7:
                    if (infoListener != null) {
                        // obj must hold a SubtitleTrack; its text and its duration in ms go to
                        // onInfo.
                        SubtitleTrack line = (SubtitleTrack) message.obj;
                        infoListener.onInfo(PlayerWrapper.this, line.getText(), line.getDurationMs());
                    }
                    break;
                case 8:
                    playing = false;
                    completed = true;
                    // start() sees completed and rewinds to 0, so a looping stream repeats without
                    // a completion callback.
                    if (isLooping()) {
                        start();
                    } else if (completionListener != null) {
                        completionListener.onCompletion(PlayerWrapper.this);
                    }
                    break;
                case 9:
                    videoWidth = message.arg1;
                    videoHeight = message.arg2;
                    break;
            }
        }
    };

    /**
     * An http(s) URL is read from the network, any other URI as a local file.
     */
    @Override
    public void setDataSource(Context context, Uri uri) {
        dataSource = uri;
        engine = new PlayerEngine(events, context, 0);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            // A stream passes -1 as its unknown length; a file passes File.length(), which is 0
            // for a missing file.
            engine.setDataSource(uri.toString(), 0, -1);
        } else {
            File file = new File(uri.getPath());
            engine.setDataSource(file.getPath(), 0, file.length());
        }
    }

    @Override
    public Uri getDataSource() {
        return dataSource;
    }

    @Override
    public void prepareAsync() {
        // onPrepared arrives later, through message 1.
        engine.prepare();
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        if (engine != null) {
            engine.setVideoSurface(holder == null ? null : holder.getSurface());
        }
    }

    /**
     * Starts, resumes after a pause, or plays again from the start after the end.
     */
    @Override
    public void start() {
        // Example: after message 8, completed is true, so start() seeks to 0 and starts; after
        // pause(), started is true, so the engine resumes.
        if (completed) {
            completed = false;
            engine.seekTo(0);
            engine.start();
        } else if (started) {
            engine.resume();
        } else {
            started = true;
            engine.start();
        }
        playing = true;
    }

    @Override
    public void pause() {
        playing = false;
        if (engine != null) {
            engine.pause();
        }
    }

    @Override
    public void seekTo(int msec) {
        // After the end, seekTo(5000) then start() resumes from 5000 instead of rewinding to 0.
        completed = false;
        engine.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        return engine == null ? 0 : engine.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // -1 before onPrepared and after stop or release.
        return prepared ? engine.getDuration() : -1;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean isReady() {
        // True before the first start, while paused and after the end, as long as onPrepared has
        // come.
        return prepared && !playing;
    }

    @Override
    public boolean supportsTimedText() {
        return false;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void setSpeed(float speed) {
        engine.setPlaybackSpeed(speed);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        engine.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setPreparedListener(PlayerPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setErrorListener(PlayerErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setCompletionListener(PlayerCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnInfoListener(PlayerInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void stop() {
        // The engine is kept and its messages are still handled; clearing prepared makes
        // getDuration -1 and isReady false.
        playing = false;
        prepared = false;
        if (engine != null) {
            engine.stop();
        }
    }

    @Override
    public void release() {
        playing = false;
        prepared = false;
        if (engine != null) {
            engine.reset();
            // With engine null, queued messages are dropped by the handler and the null-checked
            // methods do nothing.
            engine = null;
        }
        super.release();
    }
}

package com.dalrolia.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;

/**
 * The video viewer's MediaPlayer. It keeps its data source, the position to start at and whether
 * to play once prepared, knows when it is prepared, and reports to the viewer's listeners. Timed
 * text (subtitles) goes to the info listener.
 */
public class VideoPlayer extends MediaPlayer implements Player {
    /** How long a subtitle line stays when its end is not reported. */
    private static final int SUBTITLE_DURATION = 4000;

    private Uri dataSource = null;
    private int startPosition = 0;
    private boolean autoPlay = false;
    private boolean prepared = false;
    private float speed = 1.0f;

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        super.setDataSource(context, uri);
        dataSource = uri;
    }

    public Uri getDataSource() {
        return dataSource;
    }

    public void setStartPosition(int position) {
        startPosition = position;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setAutoPlay(boolean play) {
        autoPlay = play;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void play() {
        start();
    }

    /**
     * Prepared and not playing: paused, or at the end.
     */
    public boolean isReady() {
        return prepared && !isPlaying();
    }

    /**
     * Whether the platform shows this player's subtitles (timed text tracks); a player that
     * reports them itself through the info listener answers false.
     */
    public boolean supportsTimedText() {
        return true;
    }

    /**
     * Sets the playback speed. A paused video keeps it for its next start, since a non-zero speed
     * given to the platform starts playback.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        if (isPlaying()) {
            applySpeed();
        }
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        applySpeed();
    }

    private void applySpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public void setPreparedListener(final PlayerPreparedListener listener) {
        setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                listener.onPrepared(VideoPlayer.this);
            }
        });
    }

    public void setErrorListener(final PlayerErrorListener listener) {
        setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(VideoPlayer.this, what, extra);
            }
        });
    }

    public void setCompletionListener(final PlayerCompletionListener listener) {
        setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(VideoPlayer.this);
            }
        });
    }

    public void setOnInfoListener(final PlayerInfoListener listener) {
        setOnTimedTextListener(listener == null ? null : new OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                listener.onInfo(VideoPlayer.this, text == null ? null : text.getText(), SUBTITLE_DURATION);
            }
        });
    }

    @Override
    public void stop() throws IllegalStateException {
        prepared = false;
        super.stop();
    }

    @Override
    public void reset() {
        prepared = false;
        super.reset();
    }

    @Override
    public void release() {
        prepared = false;
        super.release();
    }
}

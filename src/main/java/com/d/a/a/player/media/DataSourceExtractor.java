package com.d.a.a.player.media;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;

import com.media.sdk.core.BandwidthMeter;
import com.media.sdk.core.DataSource;
import com.media.sdk.core.Format;
import com.media.sdk.core.Metadata;
import com.media.sdk.core.TrackSelector;
import com.media.sdk.core.TrackType;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Vector;

/**
 * The player's source for a file range, a path or URL, or an HTTP connection: the demuxer that
 * MediaSourceFactory opens for it. prepare opens it on a thread of its own and reports to the
 * player handler (postPrepared, or postError with the error). The renderers read it from their
 * threads, so the demuxer is used by one of them at a time.
 */
public class DataSourceExtractor extends BaseRenderer {
    private FileDescriptor fileDescriptor;
    protected final String uri;
    private long offset;
    private long length;
    protected final HttpURLConnection connection;
    protected final int bufferSize;
    private final Handler handler;
    private BaseMediaSource source;
    private long positionUs;
    private boolean ended;

    public DataSourceExtractor(FileDescriptor fd, long offset, long length, Handler player) {
        this(null, offset, length, player, -1);
        this.fileDescriptor = fd;
    }

    /**
     * bufferSize is the bytes kept of an HTTP resource; -1 means 50 MiB.
     */
    public DataSourceExtractor(String uri, long offset, long length, Handler player, int bufferSize) {
        super(player);
        this.uri = uri;
        this.offset = offset;
        this.length = length;
        this.connection = null;
        this.handler = player;
        this.bufferSize = bufferSize;
    }

    public DataSourceExtractor(HttpURLConnection connection, Handler player, int bufferSize) {
        super(player);
        this.uri = null;
        this.connection = connection;
        this.handler = player;
        this.bufferSize = bufferSize;
    }

    /**
     * The demuxer, or null when nothing reads the media.
     */
    protected BaseMediaSource open() throws IOException {
        if (this.fileDescriptor != null) {
            return MediaSourceFactory.createFromDescriptor(this.fileDescriptor, this.offset, this.length);
        } else if (this.connection != null) {
            return MediaSourceFactory.createFromConnection(this.connection, this.bufferSize, this.handler);
        }
        return MediaSourceFactory.createFromUri(this.uri, this.offset, this.length, this.bufferSize, this.handler);
    }

    @Override
    public void prepare() {
        new Thread("SourceOpen") {
            @Override
            public void run() {
                try {
                    source = open();
                } catch (IOException e) {
                    postError(MediaPlayer.MEDIA_ERROR_IO);
                    return;
                }
                if (source == null) {
                    postError(MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
                } else {
                    postPrepared();
                }
            }
        }.start();
    }

    @Override
    public synchronized MediaFormat getFormat(TrackType track) {
        return this.source.getFormat(track);
    }

    @Override
    public DataSource getSource() {
        return null;
    }

    @Override
    public synchronized TrackType selectTrack(boolean select, int trackIndex) {
        return this.source.selectTrack(select, trackIndex);
    }

    @Override
    public void setBandwidthMeter(BandwidthMeter meter) {
    }

    @Override
    public void setTrackList(int id, Vector tracks) {
    }

    @Override
    public void setTrackSelector(TrackSelector selector) {
    }

    @Override
    public Metadata getParameters() {
        return this.source;
    }

    @Override
    public synchronized void seekTo(long timeUs) {
        this.positionUs = timeUs;
        this.ended = false;
        this.source.seekTo(timeUs);
    }

    /**
     * Whether a track was read to its end since the last seek.
     */
    @Override
    public synchronized boolean isEnded() {
        return this.ended;
    }

    /**
     * FORMAT_READ while the sample is not loaded yet.
     */
    @Override
    public synchronized SampleHolder readSample(TrackType track) {
        try {
            if (!this.source.feedTrack(track)) {
                return SampleHolder.FORMAT_READ;
            }
        } catch (IOException e) {
            return SampleHolder.ERROR;
        }
        SampleHolder sample = this.source.readSample(track);
        this.ended |= sample != null && sample.status == SampleHolder.NOTHING_READ.status;
        return sample;
    }

    @Override
    public synchronized int getSelectedTrackIndex(TrackType track) {
        return this.source.getSelectedTrackIndex(track);
    }

    @Override
    public synchronized Format[] getTracks() {
        return this.source.getTracks();
    }

    /**
     * Where reading starts: the last seek's time.
     */
    @Override
    public long getPositionUs() {
        return this.positionUs;
    }

    @Override
    public void flush() {
    }

    @Override
    public synchronized void release() {
        if (this.source != null) {
            this.source.close();
        }
    }
}

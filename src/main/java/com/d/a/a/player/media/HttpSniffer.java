package com.d.a.a.player.media;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.media.sdk.core.BandwidthMeter;
import com.media.sdk.core.DataSource;
import com.media.sdk.core.Format;
import com.media.sdk.core.Metadata;
import com.media.sdk.core.TrackSelector;
import com.media.sdk.core.TrackType;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Opens an HTTP url on a background thread and delegates to a source chosen by the response's content type.
 */
public class HttpSniffer extends BaseRenderer {

    private ConnectHandler sniffHandler;
    HandlerThread sniffThread;
    String url;
    BaseRenderer source;
    BandwidthMeter listener;
    TrackSelector sourceListener;
    Handler callbackHandler;
    int timeoutMs;

    public HttpSniffer(String url, Handler customHandler, int timeoutMs) {
        super(customHandler);
        this.url = url;
        this.callbackHandler = customHandler;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void prepare() {
        sniffThread = new HandlerThread("HttpSniffer");
        sniffThread.start();
        sniffHandler = new ConnectHandler(this, new SniffResultHandler(new WeakReference<>(this)), sniffThread.getLooper());
        sniffHandler.obtainMessage(0, url).sendToTarget();
    }

    @Override
    public void flush() {
        source.flush();
    }

    @Override
    public MediaFormat getFormat(TrackType trackType) {
        return source.getFormat(trackType);
    }

    @Override
    public SampleHolder readSample(TrackType trackType) {
        return source.readSample(trackType);
    }

    @Override
    public long getPositionUs() {
        return source.getPositionUs();
    }

    @Override
    public Format[] getTracks() {
        return source.getTracks();
    }

    @Override
    public TrackType selectTrack(boolean selectTrack, int trackIndex) {
        return source.selectTrack(selectTrack, trackIndex);
    }

    @Override
    public int getTrackStatus(TrackType trackType) {
        return source.getTrackStatus(trackType);
    }

    @Override
    public void seekTo(long timeUs) {
        source.seekTo(timeUs);
    }

    @Override
    public void release() {
        if (source!=null) {
            source.release();
        }
    }

    @Override
    public Metadata getParameters() {
        return source.getParameters();
    }

    @Override
    public void setCallback(BandwidthMeter baseSource) {
        if (source != null) {
            source.setCallback(baseSource);
        } else {
            listener = baseSource;
        }
    }

    @Override
    public void setOption(TrackSelector baseSource) {
        if (source != null) {
            source.setOption(baseSource);
        } else {
            sourceListener = baseSource;
        }
    }

    @Override
    public void setTrackList(int tracks, Vector trackList) {
        source.setTrackList(tracks, trackList);
    }

    @Override
    public DataSource getSource() {
        return source.getSource();
    }

    @Override
    public boolean isEnabled() {
        return source != null && source.isEnabled();
    }

    @Override
    public boolean isEnded() {
        return source.isEnded();
    }
}

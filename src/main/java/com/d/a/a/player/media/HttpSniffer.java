/*
 * Acts as a renderer whose work is done by a source chosen only after the URL has been opened.
 * prepare posts the URL to ConnectHandler on a dedicated thread, and SniffResultHandler, on the
 * thread that called prepare, builds the source from the response and prepares it. Until then
 * source is null; most delegating methods dereference it directly, while isEnabled and release
 * check for null. A meter or selector set early is kept in a field and handed to the source when
 * it is built.
 */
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
    /**
     * Read by ConnectHandler, which quits it after its single request.
     */
    HandlerThread sniffThread;
    String url;
    BaseRenderer source;
    BandwidthMeter bandwidthMeter;
    TrackSelector trackSelector;
    Handler playerHandler;
    int bufferSize;

    public HttpSniffer(String url, Handler player, int bufferSize) {
        super(player);
        this.url = url;
        this.playerHandler = player;
        this.bufferSize = bufferSize;
    }

    @Override
    public void prepare() {
        sniffThread = new HandlerThread("HttpSniffer");
        sniffThread.start();
        // The result handler uses Handler's no-argument constructor, so it binds to the calling
        // thread's Looper; prepare must therefore run on a thread that has one.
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
    public TrackType selectTrack(boolean select, int trackIndex) {
        return source.selectTrack(select, trackIndex);
    }

    @Override
    public int getSelectedTrackIndex(TrackType trackType) {
        return source.getSelectedTrackIndex(trackType);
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
    public void setBandwidthMeter(BandwidthMeter meter) {
        // Once a source exists the meter goes straight to it; before that it is stored and applied
        // when SniffResultHandler creates the source.
        if (source != null) {
            source.setBandwidthMeter(meter);
        } else {
            bandwidthMeter = meter;
        }
    }

    @Override
    public void setTrackSelector(TrackSelector selector) {
        if (source != null) {
            source.setTrackSelector(selector);
        } else {
            trackSelector = selector;
        }
    }

    @Override
    public void setTrackList(int id, Vector tracks) {
        source.setTrackList(id, tracks);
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

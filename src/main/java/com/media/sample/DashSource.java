package com.media.sample;

import android.media.MediaFormat;
import android.os.Handler;

import com.d.a.a.a.mp4.DashManager;
import com.d.a.a.player.media.BaseRenderer;
import com.d.a.a.player.media.ParameterMap;
import com.d.a.a.player.media.SampleHolder;
import com.media.sdk.core.BandwidthMeter;
import com.media.sdk.core.DataSource;
import com.media.sdk.core.Format;
import com.media.sdk.core.Metadata;
import com.media.sdk.core.TrackSelector;
import com.media.sdk.core.TrackType;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * The player's source for an MPEG-DASH manifest: a DashManager loads the manifest and the
 * segments, and its events reach the player through CallbackHandler. Reading a sample also lets
 * the track selector follow the measured bandwidth.
 */
public class DashSource extends BaseRenderer {
    private final HttpURLConnection connection;
    private final int bufferSize;
    private BandwidthMeter bandwidthMeter;
    private TrackSelector trackSelector;
    private DashManager manager;
    private Handler events;
    private long positionUs;
    private boolean ended;

    public DashSource(HttpURLConnection connection, Handler player, int bufferSize) {
        super(player);
        this.connection = connection;
        this.bufferSize = bufferSize;
    }

    public static boolean canHandle(String contentType, String url) {
        return contentType != null && contentType.toLowerCase(Locale.US).startsWith("application/dash+xml")
                || url.replaceAll("[?#].*", "").toLowerCase(Locale.US).endsWith(".mpd");
    }

    @Override
    public void prepare() {
        events = new CallbackHandler(new WeakReference<>(this));
        manager = new DashManager(events, bandwidthMeter, trackSelector, bufferSize);
        manager.sendMpdRequest(null, connection);
    }

    /**
     * The video size, as the other sources give it at prepare, comes with the video track's
     * format, which its first segment's header brings after the manifest: until then the
     * manifest event is looked at again shortly.
     */
    void onPrepared() {
        MediaFormat video = manager.getFormat(TrackType.VIDEO);
        if (video == null && manager.getTrackIndex(TrackType.VIDEO) > -1) {
            events.sendEmptyMessageDelayed(0, 10);
            return;
        }
        if (video != null) {
            ParameterMap parameters = (ParameterMap) manager.getMetadata();
            parameters.putValue("widt", video.getInteger(MediaFormat.KEY_WIDTH));
            parameters.putValue("heig", video.getInteger(MediaFormat.KEY_HEIGHT));
        }
        postPrepared();
    }

    void onError(int error) {
        events.removeMessages(0);
        postError(error);
    }

    void notifyInfo(int what) {
        postMessage(what);
    }

    void notifyInfoWithExtra(int what, int extra) {
        postEvent(what, extra);
    }

    @Override
    public MediaFormat getFormat(TrackType track) {
        return manager.getFormat(track);
    }

    @Override
    public DataSource getSource() {
        return manager.createDataSource();
    }

    @Override
    public TrackType selectTrack(boolean select, int trackIndex) {
        return manager.selectNextTrack(select, trackIndex);
    }

    @Override
    public void setBandwidthMeter(BandwidthMeter meter) {
        bandwidthMeter = meter;
        if (manager != null) {
            manager.setBandwidthMeter(meter);
        }
    }

    @Override
    public void setTrackList(int id, Vector tracks) {
        manager.setPeriod(id, tracks);
    }

    @Override
    public void setTrackSelector(TrackSelector selector) {
        trackSelector = selector;
        if (manager != null) {
            manager.setTrackSelector(selector);
        }
    }

    @Override
    public Metadata getParameters() {
        return manager.getMetadata();
    }

    @Override
    public synchronized void seekTo(long timeUs) {
        positionUs = timeUs;
        ended = false;
        manager.seekTo(timeUs);
    }

    @Override
    public synchronized boolean isEnded() {
        return ended;
    }

    @Override
    public synchronized SampleHolder readSample(TrackType track) {
        manager.selectTracks();
        SampleHolder sample = manager.pollSample(track);
        ended |= sample.status == SampleHolder.NOTHING_READ.status;
        return sample;
    }

    @Override
    public int getSelectedTrackIndex(TrackType track) {
        return manager.getTrackIndex(track);
    }

    @Override
    public Format[] getTracks() {
        ArrayList<Format> tracks = new ArrayList<>();
        for (TrackType type : new TrackType[] { TrackType.AUDIO, TrackType.VIDEO, TrackType.SUBTITLE }) {
            if (manager.getTrackIndex(type) > -1) {
                MediaFormat format = manager.getFormat(type);
                tracks.add(new Format(type, format == null ? null : format.getString(MediaFormat.KEY_MIME),
                        manager.getDuration(), null, null));
            }
        }
        return tracks.toArray(new Format[0]);
    }

    @Override
    public long getPositionUs() {
        return positionUs;
    }

    @Override
    public void flush() {
    }

    @Override
    public void release() {
        if (manager != null) {
            events.removeMessages(0);
            manager.release();
        }
    }
}

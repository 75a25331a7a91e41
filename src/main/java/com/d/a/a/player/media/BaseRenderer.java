package com.d.a.a.player.media;

import android.media.MediaFormat;
import android.os.Handler;

import com.media.sdk.core.BandwidthMeter;
import com.media.sdk.core.DataSource;
import com.media.sdk.core.Format;
import com.media.sdk.core.Metadata;
import com.media.sdk.core.TrackSelector;
import com.media.sdk.core.TrackType;

import java.util.Vector;

/**
 * Base of the player's media sources, which the renderers read samples from. Every notification
 * goes to the player handler as message what 8, with arg1 and arg2 set by each method.
 */
public abstract class BaseRenderer {
	private final Handler handler;
	protected boolean enabled;

	protected BaseRenderer(Handler player) {
		handler = player;
	}

	public abstract MediaFormat getFormat(TrackType track);

	public abstract DataSource getSource();

	public abstract TrackType selectTrack(boolean select, int trackIndex);

	public abstract void setBandwidthMeter(BandwidthMeter meter);

	public abstract void prepare();

	public abstract void setTrackList(int id, Vector tracks);

	public abstract void setTrackSelector(TrackSelector selector);

	public abstract Metadata getParameters();

	public abstract void seekTo(long timeUs);

	public abstract boolean isEnded();

	public abstract SampleHolder readSample(TrackType track);

	public abstract int getSelectedTrackIndex(TrackType track);

	public abstract Format[] getTracks();

	public abstract long getPositionUs();

	public abstract void flush();

	public abstract void release();

	public void postPrepared() {
		// arg1 is 1 and arg2 is 0.
		enabled = true;
		handler.obtainMessage(8, 1, 0).sendToTarget();
	}

	public void postError(int errorCode) {
		// arg1 is 2 and errorCode travels in arg2.
		handler.obtainMessage(8, 2, errorCode).sendToTarget();
	}

	/**
	 * The argument becomes arg1 and arg2 is 0.
	 */
	public void postMessage(int event) {
		handler.obtainMessage(8, event, 0).sendToTarget();
	}

	public void postEvent(int event, int value) {
		handler.obtainMessage(8, event, value).sendToTarget();
	}

	public void postObject(int event, Object obj) {
		// obj is attached to the message and arg2 is always 0.
		handler.obtainMessage(8, event, 0, obj).sendToTarget();
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Whether the source is open, so that a seek can be done.
	 */
	public boolean isReadyToSeek() {
		return isEnabled();
	}
}

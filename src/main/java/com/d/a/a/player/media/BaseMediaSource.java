/*
 * Abstract track-based media source over a DataReader: subclasses prepare, list and select tracks,
 * seek and read samples. The base class holds a metadata table served through the Metadata getters
 * and reports buffering for HTTP-backed readers.
 */
package com.d.a.a.player.media;

import android.media.MediaFormat;

import com.media.sdk.core.Format;
import com.media.sdk.core.Metadata;
import com.media.sdk.core.TrackType;

import java.io.IOException;
import java.util.Hashtable;

public abstract class BaseMediaSource implements Metadata {
	protected DataReader dataSource;
	protected Hashtable values;
	protected boolean running;
	protected boolean paused;
	protected boolean finished;
	protected long lastTimeUs;

	public BaseMediaSource() {
		values = new Hashtable();
	}

	public BaseMediaSource(DataReader src) {
		dataSource = src;
		values = new Hashtable();
	}

	public Metadata asInterface() {
		return this;
	}

	public abstract boolean prepare();

	public abstract Format[] getTracks();

	public abstract boolean isReady();

	public abstract TrackType selectTrack(boolean select, int trackIndex);

	public abstract void seekTo(long timeUs);

	public abstract SampleHolder readSample(TrackType track);

	public abstract MediaFormat getFormat(TrackType track);

	public abstract boolean feedTrack(TrackType track) throws IOException;

	/**
	 * An IOException from closing the reader is ignored, so close never throws it.
	 */
	public void close() {
		if(dataSource != null) {
			try {
				dataSource.close();
			} catch (IOException e) {
				;
			}
		}

	}

	public abstract int getSelectedTrackIndex(TrackType track);

	/**
	 * Null values are dropped, as a Hashtable cannot hold them, so the key reads back as absent.
	 */
	protected void putValue(String key, Object value) {
		if(value != null) {
			values.put(key, value);
		}

	}

	@Override
	public int getInt(String key) {
		// An absent key gives Integer.MIN_VALUE; a stored value of another type throws
		// ClassCastException.
		return values.containsKey(key)?((Integer)values.get(key)).intValue():Integer.MIN_VALUE;
	}

	public long getLong(String key) {
		return values.containsKey(key)?((Long)values.get(key)).longValue(): Long.MIN_VALUE;
	}

	@Override
	public String getString(String key) {
		Object value = values.get(key);
		return value == null?null:value.toString();
	}

	@Override
	public byte[] getBytes(String key) {
		return (byte[])values.get(key);
	}

	public String[] getStringArray(String key) {
		String[] output = null;
		if(values.containsKey(key)) {
			// The stored value must be an Object array of Strings, else the copy throws; an absent
			// key gives null.
			Object[] temp = (Object[])values.get(key);
			output = new String[temp.length];
			System.arraycopy(temp, 0, output, 0, temp.length);
		}

		return output;
	}

	@Override
	public boolean has(String key) {
		return values.containsKey(key);
	}

	public abstract long getDurationUs();

	public int getBufferPercent() {
		// A null or non-HTTP reader counts as fully buffered.
		return dataSource != null && dataSource instanceof HttpSampleSource?((HttpSampleSource)dataSource).getBufferedPercent():100;
	}

	public boolean needsBuffering() {
		try {
			// Example: 10,000,000 bytes over 100,000,000 us is 0.1 byte per us, so buffering is
			// needed below 200,000 bytes unless the end of data was reached.
			if(dataSource instanceof HttpSampleSource) {
				HttpSampleSource httpSource = (HttpSampleSource)dataSource;
				// Buffering is needed while less than two seconds of media are downloaded.
				return httpSource.getBufferedBytes() < (double)httpSource.getLength() / this.getDurationUs() * 2000000.0D?!httpSource.isEndOfData():false;
			}
		} catch (IOException e) {
			;
		}

		return false;
	}
}

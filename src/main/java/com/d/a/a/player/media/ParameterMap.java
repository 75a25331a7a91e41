/*
 * Standalone Metadata store with the same rules as BaseMediaSource's table. putValue drops nulls,
 * getInt returns Integer.MIN_VALUE for a missing key, getString uses toString, and getBytes
 * expects a byte array.
 */
package com.d.a.a.player.media;

import com.media.sdk.core.Metadata;

import java.util.Hashtable;

public class ParameterMap implements Metadata {
	private final Hashtable values = new Hashtable();

	public ParameterMap() {
	}

	@Override
	public int getInt(String key) {
		return this.values.containsKey(key)?((Integer)this.values.get(key)).intValue():Integer.MIN_VALUE;
	}

	@Override
	public String getString(String key) {
		Object value = this.values.get(key);
		return value == null?null:value.toString();
	}

	@Override
	public byte[] getBytes(String key) {
		return (byte[])this.values.get(key);
	}

	@Override
	public boolean has(String key) {
		return this.values.containsKey(key);
	}

	public void putValue(String key, Object value) {
		if (value != null) {
			this.values.put(key, value);
		}

	}
}

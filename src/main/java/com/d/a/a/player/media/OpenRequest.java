/*
 * Parameters OpenTask passes to createSync for a URI open.
 */
package com.d.a.a.player.media;

import android.os.Handler;

class OpenRequest {
	public String uri;
	public long offset;
	public long length;
	public Handler handler;
	public int bufferSize;
}

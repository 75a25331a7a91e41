/*
 * Background task that runs createSync for one request, returning null on an IOException or a null
 * request. When cancelled, onCancelled closes any source that was still opened.
 */
package com.d.a.a.player.media;

import android.os.AsyncTask;

import java.io.IOException;

class OpenTask extends AsyncTask<OpenRequest, EmptyHolder, BaseMediaSource> {
	@Override
	protected BaseMediaSource doInBackground(OpenRequest... reqs) {
		BaseMediaSource result = null;
		OpenRequest req = reqs[0];
		if(req != null) {
			try {
				result = MediaSourceFactory.createSync(req.uri, Long.valueOf(req.offset), Long.valueOf(req.length), req.bufferSize, req.handler);
			} catch (IOException e) {
				;
			}
		}

		return result;
	}

	@Override
	protected void onCancelled(BaseMediaSource result) {
		if(result != null) {
			result.close();
		}
	}
}

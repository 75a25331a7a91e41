/*
 * Loads a saved watch-later video. It picks the site handler for the saved URL, builds that
 * handler's watch URI from the video id, the optional playlist id and the time offset, and loads
 * it into the viewer.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.content.SharedPreferences;

import com.dalrolia.smallapp.viewer.netvid.site.SiteHandler;

class WatchLaterLoadTask implements Runnable {

  final NetVideoReceiver receiver;

  private final String url;
  private final String videoId;
  private final String listId;
  private final int timeOffset;
  private final SharedPreferences prefs;

  WatchLaterLoadTask(final NetVideoReceiver receiver, final String url,
      final String videoId, final String listId, final int timeOffset,
      final SharedPreferences prefs) {
    this.receiver = receiver;
    this.url = url;
    this.videoId = videoId;
    this.listId = listId;
    this.timeOffset = timeOffset;
    this.prefs = prefs;
  }

  @Override
  public void run() {
    final SiteHandler handler = SiteHandler.forUrl(url);
    if (handler != null) {
      receiver.viewer.loadUrl(handler.getWatchUri(videoId, listId, timeOffset).toString());
      // "wl" returns to "noID" only after a handler was found, so with no matching handler nothing
      // loads and the entry is kept.
      prefs.edit().putString("wl", "noID").apply();
    }
  }

}

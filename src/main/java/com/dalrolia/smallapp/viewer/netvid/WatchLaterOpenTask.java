/*
 * Opens the home page of the site that matches the saved "wlu" URL, or the default root URL when
 * none is saved. Nothing loads when no site handler matches.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.content.SharedPreferences;

import com.dalrolia.smallapp.viewer.netvid.site.SiteHandler;

class WatchLaterOpenTask implements Runnable {

  final NetVideoReceiver receiver;

  private final SharedPreferences prefs;

  WatchLaterOpenTask(final NetVideoReceiver receiver, final SharedPreferences prefs) {
    this.receiver = receiver;
    this.prefs = prefs;
  }

  @Override
  public void run() {
    final SiteHandler handler = SiteHandler.forUrl(prefs
        .getString("wlu", "https://www.youtube.com/"));
    if (handler != null) {
      receiver.viewer.loadUrl(handler.getHomeUri().toString());
    }
  }
}

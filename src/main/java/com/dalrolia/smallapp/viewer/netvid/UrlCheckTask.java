package com.dalrolia.smallapp.viewer.netvid;

import android.content.SharedPreferences;

import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.util.Logger;

/**
 * Refreshes currentUrl from the WebView and turns auto replay on for pages without a playlist.
 */
class UrlCheckTask implements Runnable {

  final JsBridge holder;

  UrlCheckTask(final JsBridge holder) {
    this.holder = holder;
  }

  @Override
  public void run() {
    if (holder.viewer.webView != null && holder.viewer.siteHandler != null) {
      holder.viewer.currentUrl = holder.viewer.webView.getUrl();
      final String playlistId = holder.viewer.siteHandler.getPlaylistId(holder.viewer.currentUrl);
      Logger.debug("DD: PLID:" + playlistId + "URL:" + holder.viewer.currentUrl);
      final SharedPreferences prefs = AppSettings.getPreferences(holder.viewer.getApplicationContext());
      final boolean doAutoReplay = prefs.getBoolean("atyar", true);
      // "atyar" defaults to true when unset.
      if (playlistId == null && doAutoReplay) {
        // autoReplay is cleared first so toggleAutoReplay always starts from false.
        holder.viewer.autoReplay = false;
        holder.viewer.toggleAutoReplay();
      }
    }
  }
}

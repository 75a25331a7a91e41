/*
 * Copies the web view's URL into currentUrl. When the site handler finds no playlist id in it and
 * the "atyar" preference is on (default true), it sets autoReplay to false and calls
 * toggleAutoReplay. Nothing happens while the web view or site handler is null.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.content.SharedPreferences;

import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.util.Logger;

class UrlCheckTask implements Runnable {

  final JsBridge bridge;

  UrlCheckTask(final JsBridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public void run() {
    if (bridge.viewer.webView != null && bridge.viewer.siteHandler != null) {
      bridge.viewer.currentUrl = bridge.viewer.webView.getUrl();
      final String playlistId = bridge.viewer.siteHandler.getPlaylistId(bridge.viewer.currentUrl);
      Logger.debug("DD: PLID:" + playlistId + "URL:" + bridge.viewer.currentUrl);
      final SharedPreferences prefs = AppSettings.getPreferences(bridge.viewer.getApplicationContext());
      final boolean doAutoReplay = prefs.getBoolean("atyar", true);
      // autoReplay is forced to false just before the toggle, so the toggle always starts from
      // that value.
      if (playlistId == null && doAutoReplay) {
        bridge.viewer.autoReplay = false;
        bridge.viewer.toggleAutoReplay();
      }
    }
  }
}

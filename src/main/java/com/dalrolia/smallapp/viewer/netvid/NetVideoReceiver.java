/*
 * Handles broadcasts for the viewer by their action. A headset unplug pauses playback, and dialog
 * results for this viewer class can open the video elsewhere, act on the saved watch-later entry
 * or start a sleep timer. Media buttons control playback only when this class is the active
 * viewer, screen on and off keep screenOn current, and the remaining custom actions call viewer
 * refresh methods. Watch-later work is posted with a 700 delay after the window is set back to
 * normal.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.util.Logger;
import com.sony.smallapp.SmallAppWindow;

class NetVideoReceiver extends BroadcastReceiver {

  final NetVideoViewer viewer;

  NetVideoReceiver(final NetVideoViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    Logger.debug("Intent received: " + intent.getAction());
    switch (intent.getAction()) {
      case Intent.ACTION_HEADSET_PLUG:
        // Android sends a "state" of 0 for an unplugged headset, and a missing extra also reads as
        // 0, so it pauses too.
        if (intent.getIntExtra("state", 0) == 0) {
          viewer.pausePlayback();
        }
        break;
      case "com.dalrolia.smallapp.DIALOG_RESULT": {
        // Classes are compared by identity, and a result meant for another viewer class leaves the
        // switch at once, skipping the restore below.
        if (intent.getSerializableExtra("DRP") != viewer.getClass()) {
          break;
        }
        final int actionType = intent.getIntExtra("AET", 0);
        final int actionCode = intent.getIntExtra("DIALOG_RES", 0);
        // An "AET" of 0, which is also the default when the extra is absent, skips the action
        // handling but still falls through to the restore.
        if (actionType != 0) {
          switch (actionType) {
            case R.string.view_in_other_app:
              // Only result code 3 opens the video elsewhere: a chooser is started as a new task
              // and the viewer finishes. A null parsed URI does neither.
              if (actionCode == 3 && viewer.siteHandler != null) {
                final Uri uri = viewer.siteHandler.parseUrl(viewer.currentUrl);
                if (uri != null) {
                  final Intent openIntent = new Intent(Intent.ACTION_VIEW);
                  openIntent.setData(uri);
                  final Intent chooser = Intent
                      .createChooser(openIntent, viewer.getResources().getText(R.string.share));
                  chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  viewer.startActivity(chooser);
                  viewer.finish();
                }
              }
              break;
            case R.string.watch_later:
              final SharedPreferences preferences = AppSettings.getPreferences(viewer.getApplicationContext());
              // When the watch-later entries are absent, the defaults are "noID" for the video, no
              // playlist, offset 0 and the site's root URL.
              final String videoId = preferences.getString("wl", "noID");
              final String playlistId = preferences.getString("wlp", null);
              final int time = preferences.getInt("wlt", 0);
              final String url = preferences
                  .getString("wlu", "https://www.youtube.com/");
              final SmallAppWindow window = viewer.getWindow();
              // Code 1 first resets "wl" to "noID", then falls through to code 2, which restores
              // the window and opens the saved site's home page. Code 3 restores the window and
              // loads the saved video at its offset, and any other code does nothing.
              switch (actionCode) {
                case 1:
                  preferences.edit().putString("wl", "noID")
                      .apply();
                  // fall through
                case 2:
                  if (window != null) {
                    window.setWindowState(SmallAppWindow.WindowState.NORMAL);
                  }
                  viewer.postToUiDelayed(
                      new WatchLaterOpenTask(this, preferences), 700);
                  break;
                case 3:
                  if (window != null) {
                    window.setWindowState(SmallAppWindow.WindowState.NORMAL);
                  }
                  viewer.postToUiDelayed(
                      new WatchLaterLoadTask(this, url, videoId, playlistId, time, preferences), 700);
                  break;
                default:
                  break;
              }
              break;
            case R.string.start_timer:
              viewer.clearRestoreRequest();
              // "AEC" is read as minutes, so 15 becomes 900 seconds and then 900000 milliseconds.
              // Zero or a negative count starts no timer, and the timer ticks every 1000.
              final int delay = intent.getIntExtra("AEC", 0) * 60;
              final int milliseconds = delay * 1000;
              if (milliseconds > 0) {
                viewer.sleepTimer = new ShutdownTimer(this, milliseconds, 1000);
                viewer.sleepTimer.start();
              }
              break;
            default:
              break;
          }
        }
      }
      // A handled dialog result restores the window as well
      case "com.dalrolia.smallapp.viewer.RESTORE_WINDOW":
        if (intent.getSerializableExtra("DRP") == viewer.getClass()) {
          viewer.clearRestoreRequest();
          viewer.restoreWindow();
        }
        break;
      case Intent.ACTION_MEDIA_BUTTON: {
        // Only the viewer whose class is reported as active acts on media keys.
        if (NetVideoViewer.getActiveClass() != viewer.getClass()) {
          break;
        }
        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only key-down events act, so a press and its release count once, and a null site handler
        // ignores the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN && viewer.siteHandler != null) {
          boolean videoLoaded = false;
          // A video counts as loaded when the site handler finds a video id in currentUrl.
          if (viewer.currentUrl != null && viewer.siteHandler.getVideoId(viewer.currentUrl) != null) {
            videoLoaded = true;
          }
          switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
              if (videoLoaded) {
                boolean shouldTogglePP = true;
                // With the site handler disabled, the toggle happens only while screenOn is
                // true, which the screen on and off broadcasts maintain.
                if (viewer.siteHandler != null && !viewer.siteHandler.isEnabled()) {
                  shouldTogglePP = viewer.screenOn;
                  if (viewer.screenOn && viewer.isPlaying()) {
                    viewer.clearRestoreRequest();
                  }
                }
                if (shouldTogglePP) {
                  viewer.togglePlayPause(false);
                }
              }
              break;
            // Next and previous seek even when no video id was found, passing true for next and
            // false for previous.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
              viewer.seekVideo(true);
              break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
              viewer.seekVideo(false);
              break;
            case KeyEvent.KEYCODE_MEDIA_CLOSE:
              // Close acts only once videoReady is set and the web view exists, stepping back in
              // history when it can.
              if (viewer.videoReady && viewer.webView != null) {
                if (viewer.webView.canGoBack()) {
                  viewer.webView.goBack();
                } else {
                  // With no history left, the current URL reloads from position 0 in the same web
                  // mode.
                  viewer.loadUrlWithOptions(viewer.currentUrl, !viewer.isWebMode(), 0);
                }
              }
              break;
            default:
              break;
          }
        }
        break;
      }
      case Intent.ACTION_SCREEN_OFF:
        // Screen off clears screenOn so later play/pause keys don't toggle while the handler
        // is disabled.
        viewer.screenOn = false;
        // With a video URL open and the site handler disabled, screen off marks playback stopped
        // and calls releaseAudioFocus.
        if (
        viewer.siteHandler != null && viewer.siteHandler.getVideoId(viewer.currentUrl) != null) {
          if (!viewer.siteHandler.isEnabled()) {
            viewer.setPlaying(false);
            viewer.releaseAudioFocus();
          }
        }
        break;
      case Intent.ACTION_SCREEN_ON:
        viewer.screenOn = true;
        break;
      case "com.dalrolia.smallapp.viewer.AUTO_ROTATE":
        viewer.updateAutoRotate();
        break;
      case "com.dalrolia.smallapp.viewer.ADJUST_BACKGROUND":
        viewer.refreshControls();
        break;
      case "com.dalrolia.smallapp.FREE_MEM":
        // freeMemory is called only below KitKat (API 19).
        if (viewer.webView != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
          viewer.webView.freeMemory();
        }
        break;
      case "com.dalrolia.smallapp.viewer.UPDATE_WAKE_LOCK":
        viewer.adjustWakeLock();
        break;
    }
  }

}

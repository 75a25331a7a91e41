/*
 * Follows each page load for the viewer. onPageStarted resets the title views and the per-video
 * position, duration and title, and sets refreshOnSearch. It also turns the home button into a
 * stop button and, on the first start of a load, switches siteHandler to the one matching the URL.
 * onPageFinished records the URL, clears refreshOnSearch, hides the bars or refreshes the
 * minimized view, saves the cookies and restores the home button. A load error swaps in the
 * bundled error page, media keys are kept from the page, and link navigation stays inside the web
 * view.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.netvid.site.SiteHandler;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.util.Logger;
import com.dalrolia.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

class NetVideoWebViewClient extends WebViewClient {

  final NetVideoViewer viewer;

  NetVideoWebViewClient(final NetVideoViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public void onFormResubmission(final WebView view, final Message dontResend,
      final Message resend) {
    Logger.debug("CLIENT: onFormResubmission");
    // Re-sends the form data without asking, so reloading a POST result repeats the submission.
    resend.sendToTarget();
  }

  @Override
  public void onLoadResource(final WebView view, final String url) {
    Logger.debug("CLIENT: onLoadResource");
    super.onLoadResource(view, url);
  }

  @Override
  public void onPageFinished(final WebView view, final String url) {
    super.onPageFinished(view, url);

    viewer.currentUrl = url;
    Logger.debug("CLIENT: onPageFinished");
    viewer.refreshOnSearch = false;
    // Playing takes precedence: the bars are hidden only when nothing plays and the page is in web
    // mode, in full screen or already immersive.
    boolean immersive = viewer.isImmersive();
    if (viewer.isPlaying()) {
      viewer.refreshMinimizedView();
    } else if (viewer.isWebMode() || viewer.fullScreenView != null || immersive) {
      viewer.hideBarsTask.run();
    }

    if (viewer.siteHandler != null) {
      viewer.siteHandler.disableAutocomplete(viewer.webView);
    }
    // Cookies for the finished URL are stored under "ytck" whenever any exist. CookieSyncManager
    // is synced only up to KitKat, since that class is deprecated from Lollipop.
    final String cookies = CookieManager.getInstance().getCookie(url);
    if (cookies != null) {
      AppSettings.getPreferences(viewer.getApplicationContext())
          .edit().putString("ytck", cookies)
          .apply();
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
        CookieSyncManager.getInstance().sync();
      }
    }
    viewer.homeButton.setContentDescription(viewer.getResources().getText(R.string.open_netvideo));
    viewer.homeButton.setImageResource(R.drawable.ic_action_web_site);
    viewer.loadPageIfNeeded();
  }

  @Override
  public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {

    viewer.pageLoaded = false;
    Logger.debug("CLIENT: onPageStarted");
    super.onPageStarted(view, url, favicon);
    viewer.setTitle(R.string.viewer_youtube_name);
    viewer.titleText.setText(R.string.viewer_youtube_name);
    viewer.miniDescriptionText.setText(R.string.viewer_youtube_name);
    viewer.refreshOnSearch = true;
    viewer.homeButton.setContentDescription(viewer.getResources().getText(R.string.stop));
    viewer.homeButton.setImageResource(R.drawable.abc_ic_clear_mtrl_alpha);
    // Position, duration and title are cleared on every page start, including each redirect within
    // one load.
    viewer.savedPositionMs = -1;
    viewer.videoDuration = -1;
    viewer.videoTitle = "";
    // pageLoading limits the handler switch to the first start, and this class never clears the
    // flag. When no handler matches the URL, the previous siteHandler is kept.
    if (!viewer.pageLoading) {
      final SiteHandler handler = SiteHandler.forUrl(url);
      if (handler != null) {
        viewer.siteHandler = handler;
        viewer.refreshControls();
      }
      viewer.pageLoading = true;
    }
  }

  @Override
  public void onReceivedError(final WebView view, final int errorCode, final String description,
      final String failingUrl) {
    // currentUrl is replaced with the bundled error page, which marks the failure; the field keeps
    // the failing URL, which refresh loads again and share sends.
    viewer.currentUrl = "file:///android_asset/error.html";
    viewer.loadUrl(viewer.currentUrl);
    // A focused field keeps what the user is typing; otherwise it shows the URL that failed rather
    // than the error page.
    if (!viewer.searchField.isFocused()) {
      viewer.searchField.setText(failingUrl);
    }
    viewer.refreshOnSearch = false;
    viewer.refreshLayout.setRefreshing(false);
    ToastUtils.showToast(viewer.getApplicationContext(), description, Toast.LENGTH_LONG);
    viewer.homeButton.setContentDescription(viewer.getResources().getText(R.string.open_netvideo));
    viewer.homeButton.setImageResource(R.drawable.ic_action_web_site);
  }

  @Override
  public boolean shouldOverrideKeyEvent(final WebView view, final KeyEvent event) {
    // The list is rebuilt on each key event. Any of these eight media key codes returns true, so
    // the WebView does not pass it to the page, while every other key goes to the page.
    final List<Integer> keycodes = new ArrayList<>();
    keycodes.add(KeyEvent.KEYCODE_MEDIA_PLAY);
    keycodes.add(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    keycodes.add(KeyEvent.KEYCODE_MEDIA_PAUSE);
    keycodes.add(KeyEvent.KEYCODE_MEDIA_NEXT);
    keycodes.add(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    keycodes.add(KeyEvent.KEYCODE_MEDIA_REWIND);
    keycodes.add(KeyEvent.KEYCODE_MEDIA_STOP);
    keycodes.add(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
    Logger.debug("EventkeyCode: " + event.getKeyCode());
    return keycodes.contains(event.getKeyCode());
  }

  @Override
  public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
    Logger.debug("CLIENT: shouldOverrideUrlLoading");
    // Returning false lets the web view load every link itself instead of handing it to another
    // app.
    return false;
  }

}

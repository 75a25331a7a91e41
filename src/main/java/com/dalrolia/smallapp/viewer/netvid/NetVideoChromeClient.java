/*
 * Connects the web view's chrome events to the viewer. Page progress drives the pull-to-refresh
 * spinner, and received titles update the title views and the URL field. A page's full-screen
 * request is either refused with a toast below Lollipop, or shown by adding the custom view to the
 * background panel and fitting the window. customViewCallback holds the callback from
 * onShowCustomView until onHideCustomView calls and clears it, and viewer.fullScreenView is set
 * and cleared in step with it.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.util.ColorHelper;
import com.dalrolia.util.Logger;
import com.dalrolia.util.ToastUtils;
import com.sony.smallapp.SmallAppWindow;

class NetVideoChromeClient extends WebChromeClient {

  final NetVideoViewer viewer;

  private CustomViewCallback customViewCallback = null;

  NetVideoChromeClient(final NetVideoViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public Bitmap getDefaultVideoPoster() {
    // Assumes the ic_netvid drawable is a BitmapDrawable, because any other drawable type makes
    // this cast throw ClassCastException.
    return ((BitmapDrawable) viewer.getResources().getDrawable(R.drawable.ic_netvid))
        .getBitmap();
  }

  @Override
  public void onHideCustomView() {
    // The callback is notified once and then dropped, so a second hide call skips it.
    if (customViewCallback != null) {
      customViewCallback.onCustomViewHidden();
      customViewCallback = null;
    }
    if (viewer.fullScreenView != null) {
      viewer.backgroundPanel.removeView(viewer.fullScreenView);
      viewer.fullScreenView = null;
    }
    // The window goes back to normal only when nothing is playing; while playing, its state is
    // left as it is.
    if (!viewer.isPlaying()) {
      final SmallAppWindow window = viewer.getWindow();
      if (window != null) {
        window.setWindowState(SmallAppWindow.WindowState.NORMAL);
      }
    }
  }

  @Override
  public void onProgressChanged(final WebView view, final int newProgress) {
    // Below 100 the spinner is switched on only if it is not already on, so setRefreshing(true) is
    // not repeated on every step. At 100 the spinner stops and, while playing, the minimized view
    // is refreshed.
    if (newProgress < 100) {
      if (!viewer.refreshLayout.isRefreshing()) {
        viewer.refreshLayout.setRefreshing(true);
      }
    } else {
      viewer.refreshLayout.setRefreshing(false);
      if (viewer.isPlaying()) {
        viewer.refreshMinimizedView();
      }
    }
  }

  @Override
  public void onReceivedTitle(final WebView view, final String title) {
    // pageLoaded is reset for every title, even a null one, but only a non-null title reaches
    // loadPageIfNeeded below.
    viewer.pageLoaded = false;
    viewer.videoTitle = title;
    // The bundled error page leaves both alone: the field keeps the failed URL for refresh.
    if (!"file:///android_asset/error.html".equals(view.getUrl())) {
      viewer.currentUrl = view.getUrl();
      // A focused field keeps the text being edited.
      if (!viewer.searchField.isFocused()) {
        viewer.searchField.setText(viewer.currentUrl);
      }
    }

    Logger.debug("TITLERECV: URL " + viewer.currentUrl);
    if (title != null) {
      viewer.setTitle(title);
      viewer.titleText.setText(title);
      viewer.miniDescriptionText.setText(title);
      viewer.loadPageIfNeeded();
    }
  }

  @Override
  public void onShowCustomView(final View view, final CustomViewCallback callback) {
    // Below API 21 the request is refused at once: a toast is shown and the callback is told the
    // view is hidden, so fullScreenView stays null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      ToastUtils.showToast(viewer.getApplicationContext(), R.string.full_screen_not_supported,
          Toast.LENGTH_LONG);
      callback.onCustomViewHidden();
    } else {
      Logger.debug("FP:" + view.getClass());
      view.setBackgroundColor(ColorHelper.getColor(viewer.getResources(), android.R.color.black));
      // Adding at index getChildCount() puts the video view last, so it draws above the panel's
      // other children.
      viewer.backgroundPanel.addView(view, viewer.backgroundPanel.getChildCount());
      customViewCallback = callback;
      viewer.fullScreenView = view;
      final SmallAppWindow window = viewer.getWindow();
      if (window != null) {
        window.setWindowState(SmallAppWindow.WindowState.FITTED);
      }
      // hideBarsTask runs directly here rather than being posted.
      viewer.hideBarsTask.run();
    }
  }

}

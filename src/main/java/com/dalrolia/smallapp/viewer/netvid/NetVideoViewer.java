/*
 * Hosts a floating small-app window that browses video sites in a WebView and drives the page's
 * HTML5 video by injecting JavaScript snippets. A site handler is picked from each URL. It turns
 * typed text or addresses into watch, embed, search or home URIs, and it supplies the colours,
 * menu icon and user agent. Page events come back through the web and chrome clients, a JavaScript
 * bridge named SmallApp and a broadcast receiver, all built around this instance, and they share
 * its package-visible flags such as videoReady, pageLoaded and searchPending. onCreate builds the
 * views, and onStart registers receivers, attaches the bridge and loads an intent URL or the saved
 * watch-later entry. onStop saves that entry only when none is waiting, blanks the page and
 * unregisters, and onDestroy releases the WebView. Bars and hints fade through runnables posted to
 * the UI thread, which are cancelled before being posted again.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.anim.ImageTransition;
import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.PlaybackService;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.ViewerApp;
import com.dalrolia.smallapp.viewer.callback.ViewerCallback;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;
import com.dalrolia.smallapp.viewer.favourite.SearchHistoryRow;
import com.dalrolia.smallapp.viewer.favourite.SearchHistoryTable;
import com.dalrolia.smallapp.viewer.netvid.site.SiteHandler;
import com.dalrolia.smallapp.viewer.netvid.site.YoutubeSite;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.smallapp.viewer.setting.ViewerSettingActivity;
import com.dalrolia.smallapp.viewer.task.ViewerLauncher;
import com.dalrolia.util.CacheHelper;
import com.dalrolia.util.ColorHelper;
import com.dalrolia.util.DialogHelper;
import com.dalrolia.util.Logger;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.view.MyWebView;
import com.sony.smallapp.SdkInfo;
import com.sony.smallapp.SmallAppWindow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Runs as a playback service that owns the window, and it answers its own widget callbacks
 * (clicks, focus, layout, editor actions, popup menus, history suggestions) instead of using
 * separate listener objects.
 */
public class NetVideoViewer extends PlaybackService
        implements
        SimpleCursorAdapter.CursorToStringConverter,
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        View.OnFocusChangeListener,
        View.OnLayoutChangeListener,
        View.OnLongClickListener,
        FilterQueryProvider,
        PopupMenu.OnMenuItemClickListener,
        TextView.OnEditorActionListener,
        ViewerCallback

{
    TextView titleText;
    SwipeRefreshLayout refreshLayout;
    /**
     * Empty until the page reports a title, and loadMetadata falls back to a string resource while
     * it is empty.
     */
    String videoTitle = "";
    /**
     * Starts as the blank page so string comparisons on it work before anything has loaded, and it
     * is updated as pages load.
     */
    String currentUrl = "about:blank";
    /**
     * Playlist id of the previously handled page, compared in loadPageIfNeeded to decide whether
     * audio focus is released between videos.
     */
    private String lastPlaylistId = null;
    private ImageButton returnButton;
    ImageButton homeButton;
    private ImageButton shareButton;
    ViewGroup backgroundPanel;
    ImageButton menuButton;
    LinearLayout locationBar;
    View topBar;
    ImageButton secondWinButton;
    ImageButton pinButton;
    ImageButton headerReturnButton;
    /**
     * Last playback position reported from the page, in milliseconds, or -1 when none is known;
     * onStop prefers it over the URL's start time.
     */
    long savedPositionMs = -1;
    boolean autoReplay = false;
    boolean pageLoading = false;
    /**
     * True while the location bar is expected to accept a search, so the IME search action is
     * ignored unless this is set.
     */
    boolean searchPending = false;
    boolean videoReady = false;
    /**
     * When set, losing search focus starts the swipe-refresh spinner if it is not already
     * spinning.
     */
    boolean refreshOnSearch = false;
    /**
     * Guards loadPageIfNeeded so its setup runs once per load; loadUrlWithOptions clears it again.
     */
    boolean pageLoaded = false;
    boolean videoHooked = false;
    boolean screenOn = true;
    /**
     * Window width saved before the search field widens a narrow window, or -1 when nothing needs
     * restoring.
     */
    private int savedWindowWidth = -1;
    AppCompatAutoCompleteTextView searchField = null;
    MyWebView webView = null;
    ImageView miniThumbView;
    TextView miniDescriptionText;
    /**
     * Video length in seconds as used by loadMetadata, which multiplies it by 1000; -1 or 0 leaves
     * the duration out of the metadata.
     */
    int videoDuration = -1;
    /**
     * Non-null while the page shows a view in fullscreen, which counts as immersive playback for
     * bar hiding and is left when the window is minimized.
     */
    View fullScreenView;

    /**
     * Compared with 2 by isPlaying; it is written elsewhere from page callbacks.
     */
    int playState = 0;
    boolean initialLoad = true;
    /**
     * Shared by every instance in the process; onCreate and onDestroy use it to touch the
     * process-wide WebView timers and the shared cache only for the first or last window.
     */
    public static int activeViewers = 0;
    /**
     * One receiver object is registered both with the local broadcast manager and with the context
     * in onStart, and onStop must unregister it from both.
     */
    private final BroadcastReceiver viewerReceiver = new NetVideoReceiver(this);

    int retryCount = 0;
    /**
     * These runnables all take this instance and are posted to the UI thread with delays; each is
     * removed before it is posted again so that only one copy is pending.
     */
    SequenceTask sequenceTask = new SequenceTask(this);
    final Runnable hideBarsTask = new FadeViewsTask(this);
    private Runnable hideTitleTask = new FadeTask(this);
    Runnable videoSetupTask = new InjectScriptTask(this);
    Runnable idleTask = new AnimatedHideTask(this);
    /**
     * Non-null while a sleep timer runs; the timer menu item cancels it, and onDestroy cancels it
     * too.
     */
    CountDownTimer sleepTimer = null;
    MenuItem timerMenuItem = null;

    SiteHandler siteHandler = null;


    /**
     * Set up in onCreate to format durations in UTC so the zone offset cannot shift the result;
     * for example, 3725000 ms formats as "1:02:05".
     */
    SimpleDateFormat timeFormat;


    @SuppressLint("NewApi")
    final void updateAutoRotate() {
        boolean hasDrawOver = true;
        // Before Android M overlay permission is granted at install, so the flag stays true there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            hasDrawOver = Settings.canDrawOverlays(getApplicationContext());
        }
        boolean autoRotatePref = AppSettings.getPreferences(getApplicationContext()).getBoolean("auviarot", false);
        boolean autoRotateEnabled =
                Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1
                        && autoRotatePref
                        && !isMinimized()
                        && videoReady
                        && hasDrawOver;
        updateWakeLock(autoRotateEnabled);
    }

    @Override
    public void refreshControls() {
        SmallAppWindow window = getWindow();
        if(null != window){
            // The fitted window state uses a different background drawable; mutate() keeps the
            // colour change below from altering other users of the same drawable resource.
            Drawable background = getResources().getDrawable((window.getWindowState() == SmallAppWindow.WindowState.FITTED)? R.drawable.background_fit: R.drawable.background).mutate();
            int trprt = AppSettings.getPreferences(getApplicationContext()).getInt("trprt",191);
            // Relies on the background being a layer list whose background_base layer is a
            // GradientDrawable; any other resource shape would fail on these casts.
            GradientDrawable shape = (GradientDrawable)((LayerDrawable)background).findDrawableByLayerId(R.id.background_base);
            int defaultColor = com.dalrolia.util.ColorHelper.applyAlpha(trprt,
                    (siteHandler != null)? getResources().getColor(siteHandler.getBackgroundColor()): getAccentColor());
            shape.setColor(defaultColor);
            topBar.setBackgroundColor(defaultColor);
            window.setBackgroundDrawable(background);
            backgroundPanel.setBackgroundColor(com.dalrolia.util.ColorHelper.applyAlpha(224, 0));
            menuButton.setImageDrawable(getResources().getDrawable((siteHandler != null)? siteHandler.getMenuIcon():R.drawable.ic_youtube_menu));
        }
    }

    /**
     * Resets the minimized view to the default icon and then, when the current URL holds a video
     * id, replaces it with that video's thumbnail. A cached bitmap is shown at once with a
     * transition; on a cache miss a ThumbnailTask fetches it in the background.
     */
    final synchronized void refreshMinimizedView() {
        miniThumbView.setImageDrawable(getResources().getDrawable(R.drawable.ic_netvid));
        miniDescriptionText.setVisibility(View.VISIBLE);
        // Cancels any pending title hide first so that an older timer cannot hide the description
        // just shown.
        removeUiCallbacks(hideTitleTask);
        Logger.log("MINVIEW: Update by URL " + currentUrl);
        if(null != siteHandler){
            String videoId = siteHandler.getVideoId(currentUrl);
            if(null != videoId){
                ViewerApp app = (ViewerApp)getApplicationContext();
                Uri thumbUri = siteHandler.getThumbnailUri(videoId);
                FileCacheTable cacheTable = FileCacheTable.getInstance(getApplicationContext());
                Bitmap thumbBitmap = app.getBitmap(thumbUri, "image/*", false, cacheTable);
                if(null == thumbBitmap){
                    new ThumbnailTask(this, this, thumbUri, cacheTable).execute(new Long[0]);
                }else{
                    ImageTransition transition = new ImageTransition(this, miniThumbView, 0L, thumbBitmap);
                    transition.start();
                }
            }
        }
        // Until a video is ready the description is hidden again after 15 seconds; once one is
        // ready it stays visible.
        if(!videoReady){
            postToUiDelayed(hideTitleTask, 15000);
        }
    }

    final void scheduleTitleHide() {
        postToUiDelayed(hideTitleTask, 15000);
    }

    private synchronized void updatePinButton() {
        boolean pinned = isAutoMinimizeEnabled();
        pinButton.setImageDrawable(getResources().getDrawable(pinned? R.drawable.ic_pin_up:R.drawable.ic_pin_down));
        pinButton.setContentDescription(getResources().getString(pinned? R.string.pin_down:R.string.pin_up));
    }

    @SuppressLint("NewApi")
    private void applyVideoSettings(int state) {
        sequenceTask.setState(state);
        sequenceTask.setPosition(0);
        postToUiDelayed(sequenceTask, 3500);
        String videoId = currentUrl;
        if (siteHandler != null && siteHandler.getVideoId(videoId) != null) {
            // Each injected script finds the first video element in the document and, when there
            // is none, searches same-origin iframes for one, stopping at the first match.
            String videoJs = "\tvar video = document.getElementsByTagName('video')[0];" +
                    "\tif(video == null){ " +
                    "\tvar iframes = document.getElementsByTagName('IFRAME'); " +
                    "    var cnt = iframes.length; " +
                    "    for(var i=0;i<cnt;i++){" +
                    "\t\t\tvideo = iframes[i].contentWindow.document.getElementsByTagName('video')[0]; " +
                    "        if(video){ " +
                    "\t\t\t\tbreak;" +
                    "\t\t\t}" +
                    "\t\t} " +
                    "}" +
                    "\tif(video && SmallApp){ " +
                    "\tSmallApp.jsStoreTime((video != null)?video.currentTime:0," + state + ");" +
                    "\t}";
            if (webView != null) {
                webView.evaluateScript(videoJs);
            }
        }
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // The suggestion adapter displays column 1, so returning the same column makes a picked
        // suggestion fill the field with the text shown in the list.
        return cursor.getString(1);
    }

    @Override
    public void onDucked() {
        // Lowers volume to 0.4 only on a video that is playing; onFocusRestored puts it back to
        // 1.0 under the same condition.
        Logger.log("DUCK: Duck Called");
        if(null != webView){
            String videoJs = "\tvar video = document.getElementsByTagName('video')[0];" +
                    "\tif(video == null){ " +
                    "\tvar iframes = document.getElementsByTagName('IFRAME'); " +
                    "    var cnt = iframes.length; " +
                    "    for(var i=0;i<cnt;i++){" +
                    "\t\t\tvideo = iframes[i].contentWindow.document.getElementsByTagName('video')[0]; " +
                    "        if(video){ " +
                    "\t\t\t\tbreak;" +
                    "\t\t\t}" +
                    "\t\t} " +
                    "}" +
                    "\tif(video && !video.paused){ " +
                    "\tvideo.volume  = " + 0.4 + ";" +
                    "\t}";
            webView.evaluateScript(videoJs);
        }
    }

    @Override
    public MediaMetadataCompat loadMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        String videoId = null;
        if(null != siteHandler){
            videoId = siteHandler.getVideoId(currentUrl);
        }
        if(null != videoId){
            Logger.log("Meta Data created from " + videoId + "(" + currentUrl + ")");
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, (null != videoTitle && videoTitle.length() > 0)? videoTitle : getResources().getString(R.string.viewer_youtube_name));
            if(videoDuration > 0){
                // videoDuration is in seconds; for example, 212 gives 212000 ms.
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, videoDuration * 1000);
            }
            ViewerApp app = (ViewerApp)getApplicationContext();

            Uri thumbUri = null;
            if(null != siteHandler){
                thumbUri = siteHandler.getThumbnailUri(videoId);
            }
            if(null != thumbUri){
                builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, thumbUri.toString());
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, thumbUri.toString());
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, thumbUri.toString());

                Bitmap bmp = app.getBitmap(thumbUri, "image/*", true, FileCacheTable.getInstance(getApplicationContext()));
                if(null != bmp){
                    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmp);
                    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bmp);
                    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bmp);
                }
            }
        }else{
            Bitmap defaultIcon = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_netvid)).getBitmap();
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, defaultIcon);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, defaultIcon);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, defaultIcon);
        }
        return builder.build();
    }

    @Override
    public int getAccentColor() {
        // Uses the site's background colour resource, or the viewer's own colour when no site
        // handler is set.
        return ColorHelper.getColor(getResources(),
                (siteHandler != null)?
                        siteHandler.getBackgroundColor(): R.color.netvid_background_color
        );
    }

    /**
     * Adds a style element that hides the WebKit fullscreen button on the page's video controls.
     * This is done only before Lollipop or when the current URL is an embed URL.
     */
    final void injectFullscreenCss() {
        if(currentUrl != null && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP || isWebMode())){
            if(null != webView){
                String Code = "var css = 'video::-webkit-media-controls-fullscreen-button {" +
                        "\t\t    display: none;" +
                        "\t\t}';" +
                        "head = document.head || document.getElementsByTagName('head')[0];" +
                        "style = document.createElement('style');" +
                        "style.type = 'text/css';" +
                        "if (style.styleSheet){ " +
                        " style.styleSheet.cssText = css;" +
                        "} else { " +
                        " style.appendChild(document.createTextNode(css));" +
                        "}" +
                        "head.appendChild(style);";
                webView.evaluateScript(Code);
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // Requires both the ready flag and the page-reported play state, so a state left over from
        // an earlier page does not count once loadUrlWithOptions has cleared videoReady.
        return (videoReady && (playState == 2));
    }

    final boolean isWebMode() {
        // Embed URLs are treated as web mode: bars auto-hide and the page's fullscreen button is
        // suppressed there.
        boolean embedUrl = false;
        if(siteHandler != null){
            embedUrl = siteHandler.isEmbedUrl(currentUrl);
        }
        return embedUrl;
    }

    /**
     * Locked windows are not treated as immersive.
     */
    final boolean isImmersive() {
        return !isWindowLocked();
    }

    public boolean isSearchOnly() {
        // Always true, so the second-window launch in onClick passes false.
        return true;
    }

    public void loadUrl(String url) {
        // A plain load always targets the watch page and starts at the URL's own time, if it has
        // one.
        loadUrlWithOptions(url, true, 0);
    }

    /**
     * Resets the per-page flags and cancels any pending video setup, then decides how to read url.
     * Text that no site handler recognises becomes a search or home load on the current handler; a
     * recognised address switches handlers and loads its watch, embed or parsed URI. The blank
     * page and the error page go straight to the WebView without touching the handler.
     */
    public void loadUrlWithOptions(String url, boolean watchPage, int startSeconds) {
        pageLoaded = false;
        pageLoading = false;
        resetPlaybackState();
        removeUiCallbacks(videoSetupTask);
        if(!url.equals("about:blank") && !url.equals("file:///android_asset/error.html")) {
            SiteHandler newClient = SiteHandler.forUrl(url);
            // No site matches, so the text is treated as a query for the current site; with no
            // current handler or no WebView nothing is loaded, although the controls below are
            // still refreshed and shown.
            if(null == newClient){
                Logger.log("LOADURL: As a Search");
                newClient = siteHandler;
                if (newClient != null && webView != null) {
                    siteHandler = newClient;
                    webView.stopLoading();
                    webView.getSettings().setUserAgentString(siteHandler.getUserAgent(currentUrl));
                    Uri homeUri = siteHandler.parseUrl(url);
                    // Text that parses as a site URL loads directly and is kept out of the search
                    // history, because url is set to null.
                    if (homeUri != null) {
                        webView.loadUrl(homeUri.toString());
                        url = null;
                    } else {
                        Uri u = siteHandler.getSearchUri(url);
                        if (u != null) {
                            webView.loadUrl(u.toString());
                        } else {
                            // With neither a parsed URL nor a search URI nothing is loaded, and
                            // clearing url also keeps the text out of the history.
                            url = null;
                        }
                    }
                    // Only an actual search reaches this point with url still set, and it is
                    // written to the history table off the UI thread.
                    if (url != null) {
                        postToBackground(new AddHistoryTask(this, url));
                    }
                }
            }else{
                Logger.log("LOADURL: As an Address " + String.valueOf(newClient.getClass()));
                siteHandler = newClient;
                pageLoading = true;
                String videoId = siteHandler.getVideoId(url);
                String listId = siteHandler.getPlaylistId(url);
                String startStr = siteHandler.getStartTime(url);
                if(null != webView){
                    webView.stopLoading();
                    webView.getSettings().setUserAgentString(siteHandler.getUserAgent(url));
                    // The URL's own start time fills in only when the caller passed 0. For
                    // example, a URL time of "90" with startSeconds 0 gives 90, but a caller's 30
                    // stays 30. Text that does not parse counts as 0.
                    if(null != startStr){
                        int startTime = 0;
                        try{
                            startTime = Integer.parseInt(startStr);
                        }catch(NumberFormatException e){
                        }
                        if(0 == startSeconds){
                            startSeconds = startTime;
                        }
                    }
                    if(null != videoId){
                        Uri newUri = null;
                        // Callers pass watchPage false to get the embed URI, which isWebMode then
                        // reports as web mode once the page is current.
                        if(!watchPage){
                            newUri = siteHandler.getEmbedUri(videoId, listId, startSeconds);
                        }else{
                            newUri = siteHandler.getWatchUri(videoId, listId, startSeconds);
                        }
                        webView.loadUrl(newUri.toString());
                    }else{
                        Logger.log("LOADURL: " + siteHandler.parseUrl(url).toString());
                        webView.loadUrl(siteHandler.parseUrl(url).toString());
                    }
                }
            }
            // The colours and menu icon depend on the handler that may just have changed, so they
            // are refreshed before the bars are shown.
            refreshControls();
            showControls();
        } else if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View view) {
        if(view == secondWinButton){
            SharedPreferences settings = AppSettings.getPreferences(getApplicationContext());
            // The second window opens only when the "donate" preference is set; otherwise a toast
            // explains why it did not open.
            if(settings.getBoolean("donate", false)){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                ViewerLauncher.startNetVideoViewer(getApplicationContext(), intent, !isSearchOnly());
            }else{
                ToastUtils.showToast(getApplicationContext(), R.string.load_second_win_fail, Toast.LENGTH_LONG);
            }
        } else if (view == pinButton) {
            SharedPreferences settings = AppSettings.getPreferences(getApplicationContext());
            // The toggled pin state is saved under "pin_yt", which onCreate reads back, and the
            // "ref_pin_yt" broadcast lets other listeners refresh their pin state.
            setAutoMinimizeEnabled(!isAutoMinimizeEnabled());
            settings.edit().putBoolean("pin_yt", isAutoMinimizeEnabled()).apply();

            updatePinButton();
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ref_pin_yt"));
            adjustWakeLock();
        }else if (view == menuButton) {
            // Marks a restore request so that showControls does not schedule the bars to hide
            // while the popup is open.
            setRestoreRequested(true);
            showControls();
            PopupMenu extraOptions = new PopupMenu(this, view);
            extraOptions.inflate(R.menu.netvid_menu);
            extraOptions.setOnMenuItemClickListener(this);
            Menu menu = extraOptions.getMenu();
            Logger.log("EXTRAMENU: current URL = " + currentUrl + " Client is " + siteHandler);
            boolean hasVideoId = false;
            boolean hasHome = false;
            boolean validSite = false;
            Uri homeUri = null;
            if(null != siteHandler){
                Logger.log("EXTRAMENU: Check1");
                // Each menu entry is enabled from the cleaned URL. View elsewhere needs a parsable
                // URL, web mode and auto replay need a video id in it, and auto replay is hidden
                // on sites that report they cannot seek.
                homeUri = siteHandler.parseUrl(currentUrl);
                if(null != homeUri){
                    Logger.log("EXTRAMENU: Check2");
                    hasHome = true;
                    validSite = (null != siteHandler.getVideoId(homeUri.toString()));
                    if(validSite){
                        Logger.log("EXTRAMENU: Check3");
                        hasVideoId = true;
                    }
                }
            }
            menu.findItem(R.id.toggle_web_mode).setEnabled(validSite).setChecked(isWebMode());
            menu.findItem(R.id.menu_view).setEnabled(hasHome);
            menu.findItem(R.id.auto_replay).setEnabled(hasVideoId).setChecked(this.autoReplay).setVisible((siteHandler != null)? siteHandler.isSeekable(): true);
            timerMenuItem = menu.findItem(R.id.timer_menu);
            // While a timer runs, the item offers to end it, so its title switches to the
            // end-timer string.
            if (sleepTimer != null) {
                timerMenuItem.setTitle(getString(R.string.end_timer, "0:00:00"));
            }
            extraOptions.setOnDismissListener(new MenuDismissListener(this));
            extraOptions.show();
        } else if (view == returnButton || view == headerReturnButton) {
            // Undoes any widening from a search field before navigating back.
            restoreWindowWidth();
            if (webView != null && webView.canGoBack()) {
                // Clears the loading flag and spinner here because going back loads from history
                // rather than through loadUrlWithOptions.
                pageLoading = false;
                refreshLayout.setRefreshing(false);
                webView.goBack();
            } else {
                ToastUtils.showToast(getApplicationContext(), R.string.cant_back, Toast.LENGTH_SHORT);
            }
            removeUiCallbacks(idleTask);
        } else if (view == homeButton) {
            // The description is "yes" while the search field has focus (set in onFocusChange), so
            // the click submits the search as the IME action would.
            if(getResources().getString(R.string.yes).equals(view.getContentDescription())){
                onEditorAction(searchField, EditorInfo.IME_ACTION_SEARCH, null);
            }else if(getResources().getString(R.string.stop).equals(view.getContentDescription())){
                if(null != webView){
                    webView.stopLoading();
                }
                refreshLayout.setRefreshing(false);
                homeButton.setContentDescription(getResources().getText(R.string.open_netvideo));
                homeButton.setImageResource(R.drawable.ic_action_web_site);
            }else if(getResources().getString(R.string.open_netvideo).equals(view.getContentDescription())){
                PopupMenu homeOptions = new PopupMenu(this, view);
                homeOptions.inflate(R.menu.netvid_home);
                homeOptions.setOnMenuItemClickListener(this);
                // The popup checks the current site's entry so the user can see which site is
                // active.
                if(null != siteHandler){
                    homeOptions.getMenu().findItem(siteHandler.getHomeMenuId()).setChecked(true);
                }
                homeOptions.show();
            }
            removeUiCallbacks(idleTask);
        } else if (view == shareButton) {
            shareUrl();
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled","NewApi"})
    public void onCreate() {
        super.onCreate();
        activeViewers++;
        timeFormat = new SimpleDateFormat("H:mm:ss", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        setAutoMinimizeEnabled(AppSettings.getPreferences(getApplicationContext()).getBoolean("pin_yt", false));
        SmallAppWindow window = getWindow();
        if(null != window){
            SmallAppWindow.Attributes attrs = window.getAttributes();
            // Minimum window size comes from dimension resources; ADJUST_NOTHING keeps the
            // keyboard from resizing the floating window.
            attrs.minWidth = getResources().getDimensionPixelSize(R.dimen.minimal_app_width);
            attrs.minHeight = getResources().getDimensionPixelSize(R.dimen.minimal_app_height);
            attrs.flags |= 4;
            window.setAttributes(attrs);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Must run before any WebView is created, so it comes ahead of setContentView, which
            // inflates the WebView.
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.netvid_base_layout);
        topBar = findViewById(R.id.top_bar);
        titleText = (TextView) findViewById(R.id.slide_title_text);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getAccentColor());
        webView = (MyWebView) findViewById(R.id.youtubeWebView);
        // WebView timers are shared by every WebView in the process, so only the first viewer
        // resumes them and only the last one pauses them in onDestroy.
        if(activeViewers < 2){
            webView.resumeTimers();
        }
        WebSettings settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setAppCachePath(getCacheDir().toString());
        settings.setAppCacheEnabled(true);
        settings.setSaveFormData(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Before KitKat the WebView needs an explicit database path for DOM storage and databases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath(getFilesDir().toString() + "/database");
        }
        webView.setBackgroundColor(ColorHelper.getColor(getResources(), android.R.color.black));
        webView.setOnGestureListener(new ViewerGestureListener(this));
        webView.setWebViewClient(new NetVideoWebViewClient(this));
        webView.setWebChromeClient(new NetVideoChromeClient(this));
        webView.setOnLongClickListener(this);
        webView.addOnLayoutChangeListener(this);

        searchField = (AppCompatAutoCompleteTextView)findViewById(R.id.ytSearchField);
        searchField.setOnEditorActionListener(this);
        searchField.setOnFocusChangeListener(this);
        searchField.setDropDownBackgroundDrawable(new ColorDrawable(ColorHelper.getColor(getResources(), android.R.color.black)));
        // Shows search history in the field's dropdown: the cursor starts as null, runQuery
        // supplies rows as the user types, and the threshold of 1 starts suggestions after the
        // first character.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                this,
                R.layout.netvid_dropdown_item,
                null,
                new String[]{SearchHistoryRow.COLUMNS[1]},
                new int[]{android.R.id.text1},
                0
        );
        adapter.setCursorToStringConverter(this);
        adapter.setFilterQueryProvider(this);
        searchField.setAdapter(adapter);
        searchField.setThreshold(1);
        backgroundPanel = (ViewGroup) findViewById(R.id.background_sub_panel);
        locationBar = (LinearLayout)findViewById(R.id.location_bar);
        shareButton = (ImageButton) findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);
        shareButton.setOnLongClickListener(this);
        homeButton = (ImageButton) findViewById(R.id.btn_open_home_yt);
        homeButton.setOnClickListener(this);
        homeButton.setOnLongClickListener(this);
        returnButton = (ImageButton) findViewById(R.id.btn_return);
        returnButton.setOnClickListener(this);
        returnButton.setOnLongClickListener(this);
        // Key events from the WebView and the search field are routed to this service, and
        // onBackKey is one result of that routing.
        enableKeyListening(new View[]{webView, searchField});
        LayoutInflater inflater = LayoutInflater.from(this);
        if(null != inflater){
            // The header buttons live in the window's own header view, not in the content layout,
            // so they are looked up in headerView.
            View headerView = inflater.inflate(R.layout.netvid_header_layout, new LinearLayout(this), false);
            if(null != window){
                window.setHeaderView(headerView);
            }
            secondWinButton = (ImageButton) headerView.findViewById(R.id.btn_second_win);
            secondWinButton.setOnClickListener(this);
            secondWinButton.setOnLongClickListener(this);
            pinButton = (ImageButton) headerView.findViewById(R.id.btn_pin);
            pinButton.setOnClickListener(this);
            pinButton.setOnLongClickListener(this);
            menuButton = (ImageButton) headerView.findViewById(R.id.btn_trigger_menu_yt);
            menuButton.setOnClickListener(this);
            menuButton.setOnLongClickListener(this);
            headerReturnButton = (ImageButton) headerView.findViewById(R.id.btn_return);
            headerReturnButton.setOnClickListener(this);
            headerReturnButton.setOnLongClickListener(this);
            updatePinButton();

            // The minimized view holds the thumbnail and description that refreshMinimizedView
            // updates.
            View savedViewMini = inflater.inflate(R.layout.minimized_layout, new RelativeLayout(this), false);
            miniThumbView = (ImageView) savedViewMini.findViewById(R.id.mini_thumb_vid);
            miniDescriptionText = (TextView) savedViewMini.findViewById(R.id.text_description);
            setMinimizedView(savedViewMini);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(null != sleepTimer){
            sleepTimer.cancel();
            sleepTimer = null;
        }
        releaseAudioFocus();
        activeViewers--;
        // Clamps the counter at zero and clears the "yt_" cache entries once no viewer is left.
        if(activeViewers <= 0){
            activeViewers = 0;
            CacheHelper.clearCache(getApplicationContext(), "yt_", null);
        }
        backgroundPanel.removeAllViews();
        if(webView != null) {
            WebView webViewOld = webView;
            webView = null;
            // The WebView is taken out of its parent before destroy(), as the platform expects for
            // a view that is still attached.
            refreshLayout.removeView(webViewOld);
            if(activeViewers == 0) {
                webViewOld.pauseTimers();
            }
            webViewOld.destroy();
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH && searchPending) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            loadUrl(view.getText().toString());
            searchPending = false;
            showControls();
            postToUiDelayed(idleTask, 700);
            // A window widened for searching returns to its saved width once the search is sent.
            restoreWindowWidth();
        }
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == searchField) {
            removeUiCallbacks(idleTask);
            homeButton.setImageDrawable(
                    getResources().getDrawable(
                            hasFocus? R.drawable.ic_action_play_over_video: R.drawable.ic_action_web_site
                    )
            );

            homeButton.setContentDescription(
                    getResources().getString((hasFocus)? R.string.yes: R.string.open_netvideo)
            );
            if(searchPending){
                // Ending a pending search hides the keyboard and schedules the idle hide after 5
                // seconds.
                if(!hasFocus){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    if(refreshOnSearch && !refreshLayout.isRefreshing()){
                        refreshLayout.setRefreshing(true);
                    }
                    searchPending = false;
                    postToUiDelayed(idleTask, 5000);
                }else if(isNarrowWindow()){
                    SmallAppWindow window = getWindow();
                    if(null != window){
                        SmallAppWindow.Attributes attrs = window.getAttributes();
                        int iconSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
                        savedWindowWidth = attrs.width;
                        attrs.width = iconSize * 6;
                        window.setAttributes(attrs);
                    }
                }
            }else{
                searchPending = hasFocus;
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if(null != getWindow()){
            boolean minimalMode = isNarrowWindow();
            if((right - left) != (oldRight - oldLeft)){
                // A narrow window, or a header whose pin button is not on screen, has no room for
                // the header's extra buttons, so the in-content back button is used instead.
                boolean menusCramped = minimalMode || !pinButton.isShown();
                secondWinButton.setVisibility((menusCramped)? View.GONE: View.VISIBLE);
                headerReturnButton.setVisibility((menusCramped)? View.GONE: View.VISIBLE);
                returnButton.setVisibility((menusCramped)? View.VISIBLE: View.GONE);
            }
            SharedPreferences settings = AppSettings.getPreferences(getApplicationContext());
            int defaultAnimTime = settings.getInt("ansp", 300);
            boolean immersivePlayback = isWebMode() || fullScreenView != null;
            if(minimalMode){
                searchField.setVisibility(View.GONE);
                setImmersive(false);
            }else{
                searchField.setVisibility(View.VISIBLE);
                // In a locked, non-narrow window outside web mode and fullscreen, the top bar
                // fades out and ShowControlsTask runs after the fade.
                if(isWindowLocked() && !immersivePlayback){
                    Logger.log("Showing Title Bar from Layout Change");
                    ViewAnimUtils.fadeOut(topBar, defaultAnimTime, new com.dalrolia.smallapp.viewer.netvid.ShowControlsTask(this));
                }
            }
        }
    }

    final int getHeaderHeight() {
        return topBar.getHeight();
    }

    @Override
    public boolean onLongClick(View view) {
        if(view == webView){
            WebView.HitTestResult result = ((WebView) view).getHitTestResult();
            // Only a hit on something the WebView can classify, with a site handler set, is used;
            // an unrecognised link just shows a toast.
            if (null != result && result.getType() != WebView.HitTestResult.UNKNOWN_TYPE && null != siteHandler) {
                Uri cleanUri = siteHandler.parseUrl(String.valueOf(result.getExtra()));
                if (cleanUri != null ) {
                    Intent open = new Intent(Intent.ACTION_VIEW);
                    open.setData(cleanUri);
                    Intent wrappedIntent = Intent.createChooser(open, getResources().getText(R.string.share));
                    wrappedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(wrappedIntent);
                    minimize();
                } else {
                    ToastUtils.showToast(getApplicationContext(), R.string.invalid_youtube_url, Toast.LENGTH_SHORT);
                }
            }
        } else if (view == pinButton){
            Intent intent = new Intent(getApplicationContext(), ViewerSettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }else if (view == menuButton) {
            PopupMenu typeOptions = new PopupMenu(this, view);
            typeOptions.inflate(R.menu.netvid_home);
            typeOptions.setOnMenuItemClickListener(this);
            if(null != siteHandler){
                typeOptions.getMenu().findItem(siteHandler.getHomeMenuId()).setChecked(true);
            }
            typeOptions.show();
        }
        else if((view == returnButton || view == headerReturnButton) && webView != null){
            setRestoreRequested(true);
            removeUiCallbacks(idleTask);
            int offset = 0;
            int currentOffset = 0;
            int histLen = 0;
            WebBackForwardList list = webView.copyBackForwardList();
            currentOffset = list.getCurrentIndex();
            // An index of -1 means the history is empty, so no menu is shown.
            if(currentOffset != -1){
                offset = currentOffset;
                histLen = list.getSize();
                PopupMenu histMenu = new PopupMenu(this, view);
                Menu menu = histMenu.getMenu();
                // Lists up to seven older entries, the current one and up to two newer ones. For
                // example, current index 10 with 12 entries gives indexes 3 through 11; the upper
                // bound is exclusive.
                int minItem = offset - 7;
                if(minItem < 0){
                    minItem = 0;
                }
                int maxItem = offset + 3;
                if(maxItem > histLen){
                    maxItem = histLen;
                }
                for(int itemIndex = minItem; itemIndex < maxItem; itemIndex++){
                    WebHistoryItem histItem = list.getItemAtIndex(itemIndex);
                    String listTitle = histItem.getTitle() + " - ";
                    String url = histItem.getUrl();
                    SpannableString title = new SpannableString(listTitle + url);
                    title.setSpan(new RelativeSizeSpan(0.8f), listTitle.length(), title.length(), 0);
                    title.setSpan(new ForegroundColorSpan(ColorHelper.getColor(getResources(), android.R.color.darker_gray)), listTitle.length(), title.length(), 0);
                    // group 13 holds history entries; the item id is the distance back from the current entry
                    MenuItem menuItem = menu.add(13, currentOffset - itemIndex, 0, title);
                    // The current entry is shown checked and disabled, so its id of 0 is never
                    // clicked.
                    if(itemIndex == offset){
                        menuItem.setEnabled(false);
                        menuItem.setCheckable(true);
                        menuItem.setChecked(true);
                    }
                }
                histMenu.setOnMenuItemClickListener(this);
                histMenu.show();
            }
        }
        ToastUtils.showToast(getApplicationContext(), view.getContentDescription(), Toast.LENGTH_SHORT);
        return true;
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(item.getGroupId() == 13){
            if(null != webView){
                int offset = item.getItemId();
                Logger.log("YT: Will Go Back " + offset);
                pageLoading = false;
                boolean willLoad = false;
                if(offset > 0){
                    if(webView.canGoBackOrForward(-offset)){
                        willLoad = true;
                        webView.goBackOrForward(-offset);
                    }
                }else if(offset < 0){
                    if(webView.canGoBackOrForward(-offset)){
                        willLoad = true;
                        webView.goBackOrForward(-offset);
                    }
                }
                if(willLoad){
                    // A history move loads a new page, so the video must be reported ready again
                    // before isPlaying can be true.
                    videoReady = false;
                }
            }
        }else{
            switch (item.getItemId()) {
                case R.id.youtube_home:
                    loadUrl("https://www.youtube.com/");
                    break;
                case R.id.dailymotion_home:
                    loadUrl("http://www.dailymotion.com/");
                    break;
                case R.id.twitch_home:
                    loadUrl("http://www.twitch.tv/");
                    break;
                case R.id.toggle_web_mode:
                    applyVideoSettings(1);
                    break;
                case R.id.auto_replay:
                    toggleAutoReplay();
                    break;
                case R.id.timer_menu:
                    // Starting a timer minimizes the window and opens the timer dialog; choosing
                    // the item again while a timer runs cancels it.
                    if(null == sleepTimer){
                        minimize();
                        DialogHelper.launchDialog(this, R.string.start_timer, R.layout.timer_layout, android.R.string.ok, android.R.string.cancel);
                    }else{
                        sleepTimer.cancel();
                        sleepTimer = null;
                    }
                    break;
                case R.id.paste_yt_url:
                    searchFocusRequest(true);
                    break;
                case R.id.menu_view:
                    openInOtherApp(true);
                    break;
            }
        }
        return true;
    }

    @Override
    public void onRefresh() {
        autoReplay = false;
        homeButton.setContentDescription(getResources().getText(R.string.stop));
        homeButton.setImageResource(R.drawable.abc_ic_clear_mtrl_alpha);
        if(null != siteHandler){
            Uri cleanUri = siteHandler.getHomeUri();
            String url = String.valueOf(searchField.getText());
            // String.valueOf on a null text yields "null", so that string is ruled out before the
            // field text is accepted as a site URL.
            if (!url.equals("null") && siteHandler.parseUrl(url) != null) {
                cleanUri = Uri.parse(url);
            }
            if (currentUrl == null || (currentUrl != null && currentUrl.equals("file:///android_asset/error.html"))) {
                loadUrl(cleanUri.toString());
            } else if (webView != null) {
                webView.reload();
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter("com.dalrolia.smallapp.viewer.ADJUST_BACKGROUND");
        filter.addAction("com.dalrolia.smallapp.viewer.UPDATE_WAKE_LOCK");
        filter.addAction("com.dalrolia.smallapp.viewer.RESTORE_WINDOW");
        filter.addAction("com.dalrolia.smallapp.DIALOG_RESULT");
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction("com.dalrolia.smallapp.FREE_MEM");
        filter.addAction("com.dalrolia.smallapp.viewer.AUTO_ROTATE");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(viewerReceiver, filter);

        // Headset and screen on/off broadcasts are sent system-wide rather than through the local
        // broadcast manager, so the same receiver is also registered with the context.
        IntentFilter filter2 = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter2.addAction(Intent.ACTION_SCREEN_OFF);
        filter2.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(viewerReceiver, filter2);

        // onStop takes the bridge away from the page and pauses it, so every start brings both
        // back.
        webView.addJavascriptInterface(new JsBridge(this), "SmallApp");
        webView.onResume();

        String intentUrl = null;

        // Reading a URL from the launch intent is limited to small-app API levels above 1.
        if (SdkInfo.VERSION.API_LEVEL > 1) {
            Intent intent = getIntent();
            if (intent != null) {
                intentUrl = ViewerLauncher.getIntentUri(intent);
            }
        }
        if (intentUrl == null) {
            SharedPreferences settings = AppSettings.getPreferences(getApplicationContext());
            String videoId = settings.getString("wl", "noID");
            String homeUrl = settings.getString("wlu", "https://www.youtube.com/");
            // The saved home URL selects the site, and the viewer falls back to the default site
            // handler when it is not recognised.
            siteHandler = SiteHandler.forUrl(homeUrl);
            if (siteHandler == null) {
                siteHandler = new YoutubeSite();
            }
            if (videoId.equals("noID")) {
                postToUiDelayed(new LoadPlaylistTask(this), 700);
            }else{
                String behavior = settings.getString("res_vid_evt", "ask");
                // The "res_vid_evt" preference sets what happens to a saved entry: "ask", or any
                // unknown value, minimizes and shows the dialog. "prev" and "fresh" post the
                // dialog result that the dialog would have sent, with 3 and 1 respectively, so the
                // same receiver path handles both.
                switch (behavior){
                    case "ask":
                    default:
                        minimize();
                        DialogHelper.launchDialogWithButtons(this,
                                R.string.watch_later,
                                R.string.continue_prev_video,
                                R.string.yes,
                                R.string.no,
                                R.string.keep_for_later);
                        break;
                    case "prev":
                        Intent intent = new Intent("com.dalrolia.smallapp.DIALOG_RESULT");
                        intent.putExtra("DIALOG_RES", 3);
                        intent.putExtra("DRP", getClass());
                        intent.putExtra("AET", R.string.watch_later);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        break;
                    case "fresh":
                        intent = new Intent("com.dalrolia.smallapp.DIALOG_RESULT");
                        intent.putExtra("DIALOG_RES", 1);
                        intent.putExtra("DRP", getClass());
                        intent.putExtra("AET", R.string.watch_later);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        break;
                }
            }
        } else {
            postToUiDelayed(new LoadUrlTask(this, intentUrl), 700);
        }
        refreshControls();
        // Up to KitKat the cookie store must be synced through CookieSyncManager. Session cookies
        // are dropped and the cookie saved under "ytck" is set for the site's home URI.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && siteHandler != null) {
            CookieSyncManager syncManager = CookieSyncManager.createInstance(getApplicationContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            cookieManager.setCookie(
                    siteHandler.getHomeUri().toString(),
                    AppSettings.getPreferences(getApplicationContext()).getString("ytck", "")
            );
            syncManager.sync();
        }
        searchFocusRequest(false);

        SharedPreferences settings = AppSettings.getPreferences(getApplicationContext());
        // The first start, marked by "youtube_first", runs FirstRunTask after 2 seconds; later
        // starts go straight to the pending-search state.
        if(settings.getBoolean("youtube_first", true)){
            postToUiDelayed(new FirstRunTask(this, settings), 2000);
        }else{
            finishFirstRun();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences settings = AppSettings.getPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEd = settings.edit();
        String currentId = settings.getString("wl", "noID");
        boolean freshStart = "noID".equals(currentId);
        if(null != siteHandler){
            Logger.log("SAVE: " + siteHandler.getHomeUri().toString());
            // The site is kept with the entry, so a waiting entry keeps its own site.
            if(freshStart){
                prefsEd.putString("wlu", siteHandler.getHomeUri().toString());
            }
            String url = currentUrl;
            Uri homeUri = siteHandler.parseUrl(url);
            if(null != homeUri){
                currentId = siteHandler.getVideoId(homeUri.toString());
                if(null != currentId){
                    String listId = siteHandler.getPlaylistId(homeUri.toString());
                    String startTimeStr = null;
                    int startTime = 0;
                    // A reported position wins over the URL's start time. The cast is applied
                    // before the division, so 95500 ms becomes 95 seconds.
                    if(savedPositionMs != -1){
                        startTime = (int)savedPositionMs / 1000;
                    }else{
                        startTimeStr = siteHandler.getStartTime(homeUri.toString());
                        if(null != startTimeStr){
                            try{
                                startTime = Integer.parseInt(startTimeStr);
                            }catch(NumberFormatException e){
                            }
                        }
                    }
                    // The id, playlist and start time are written only when no entry was waiting,
                    // so an entry saved by an earlier stop is never overwritten.
                    if(freshStart){
                        prefsEd.putString("wl", currentId).putString("wlp", listId)
                                .putInt("wlt", startTime);
                    }
                }
            }
            prefsEd.apply();
        }
        if(webView != null){
            webView.removeJavascriptInterface("SmallApp");
            // Loading the blank page through loadUrl also resets the page flags. Clearing the
            // cache with false leaves disk files in place, while the history is emptied so the
            // next start's back list starts fresh.
            loadUrl("about:blank");
            webView.clearCache(false);
            webView.clearHistory();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.freeMemory();
            }
            webView.onPause();
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(viewerReceiver);
        unregisterReceiver(viewerReceiver);
        // Unregistering from both managers matches the two registrations in onStart; leaving
        // either in place would leak the receiver.
        updateWakeLock(false);
    }

    @Override
    public void setWakeLockEnabled(boolean enabled){
        // Keeping the screen on is tied to the WebView, so once onDestroy has nulled it this does
        // nothing.
        if(null != webView){
            webView.setKeepScreenOn(enabled);
        }
    }

    @Override
    public void onFocusLost() {
        super.onFocusLost();
        // Focus changes toggle the page's native video controls: hidden when the window loses
        // focus, shown when it gains it.
        setControlsVisible(false);
    }

    @Override
    public void onFocusGained() {
        super.onFocusGained();
        setControlsVisible(true);
    }

    @Override
    public void onFitModeChanged(boolean newMode) {
        super.onFitModeChanged(newMode);
        refreshControls();
    }

    @Override
    public void onMinimized() {
        // Shows the thumbnail view, recomputes the wake lock (which requires the window not to be
        // minimized), leaves page fullscreen and, on a video page whose handler is not enabled,
        // pauses the video and gives up audio focus.
        super.onMinimized();
        refreshMinimizedView();
        updateAutoRotate();
        if(null != fullScreenView){
            exitJsFullscreen();
        }
        if(null != siteHandler && null != siteHandler.getVideoId(currentUrl) && !siteHandler.isEnabled()){
            setPlaying(false);
            releaseAudioFocus();
        }
    }

    private void exitJsFullscreen() {
        Logger.log("JS: Closing Full Screen");
        if (null != webView) {
            // Calls whichever fullscreen exit the document provides, trying the standard call
            // first and then the prefixed variants; nothing happens when the page has no video.
            String videoJs = "\tvar video = document.getElementsByTagName('video')[0];" +
                    "\tif(video == null){ " +
                    "\tvar iframes = document.getElementsByTagName('IFRAME'); " +
                    "    var cnt = iframes.length; " +
                    "    for(var i=0;i<cnt;i++){" +
                    "\t\t\tvideo = iframes[i].contentWindow.document.getElementsByTagName('video')[0]; " +
                    "        if(video){ " +
                    "\t\t\t\tbreak;" +
                    "\t\t\t}" +
                    "\t\t} " +
                    "}" +
                    "\tif(video){ " +
                    "    if (document.exitFullscreen) {" +
                    "\t\t\tdocument.exitFullscreen();" +
                    "\t\t} else if (document.msExitFullscreen) { " +
                    "  \t\tdocument.msExitFullscreen();" +
                    "\t\t} else if (document.mozCancelFullScreen) {" +
                    "\t\t\tdocument.mozCancelFullScreen(); " +
                    "\t} else if (document.webkitExitFullscreen) {" +
                    "\t\t\tdocument.webkitExitFullscreen();" +
                    "\t\t} " +
                    "}";
            webView.evaluateScript(videoJs);
        }
    }

    @Override
    public void onRestored() {
        removeUiCallbacks(hideTitleTask);
        updateAutoRotate();
        if(null != webView){
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a site handler and a current URL it can parse; otherwise it shows a toast. With
     * confirm set, a yes/no dialog is shown. Without it, the positive dialog result is broadcast
     * directly, so the receiver handles both paths the same way.
     */
    private void openInOtherApp(boolean confirm) {
        if(null != siteHandler){
            boolean valid = siteHandler.parseUrl(currentUrl) != null;
            if(valid){
                minimize();
                if(confirm){
                    DialogHelper.launchDialog(this, R.string.view_in_other_app, R.string.are_you_sure,
                            R.string.yes, R.string.no);
                }else{
                    Intent intent = new Intent("com.dalrolia.smallapp.DIALOG_RESULT");
                    intent.putExtra("DIALOG_RES", 3);
                    intent.putExtra("DRP", getClass());
                    intent.putExtra("AET", R.string.view_in_other_app);
                    intent.putExtra("AEC", R.string.are_you_sure);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }else{
                ToastUtils.showToast(getApplicationContext(), R.string.watch_later_invalid_id, Toast.LENGTH_SHORT);
            }
        }else{
            ToastUtils.showToast(getApplicationContext(), R.string.watch_later_invalid_id, Toast.LENGTH_SHORT);
        }
    }


    /**
     * Slides the location bar into view and marks a search as pending. With focus requested, a
     * narrow window first widens to seven icon widths (a 48 px icon gives 336 px), and
     * ShowKeyboardTask runs after the slide. Without focus, the idle hide is scheduled after 5
     * seconds.
     */
    final void searchFocusRequest(boolean focus) {
        ShowKeyboardTask task = new ShowKeyboardTask(this);
        if(isNarrowWindow() && focus){
            SmallAppWindow window = getWindow();
            if(null != window){
                SmallAppWindow.Attributes attrs = window.getAttributes();
                int iconSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
                savedWindowWidth = attrs.width;
                attrs.width = iconSize * 7;
                window.setAttributes(attrs);
                searchField.setVisibility(View.VISIBLE);
            }
        }
        searchPending = true;
        SharedPreferences settings = AppSettings.getPreferences(getApplicationContext());
        int animTime = settings.getInt("ansp", 300);
        locationBar.setVisibility(View.VISIBLE);
        ViewAnimUtils.translate(locationBar, 0f, 0f, animTime, (!focus)? null: task);
        if(!focus){
            postToUiDelayed(idleTask, 5000);
        }
    }

    final void finishFirstRun() {
        // Marks a search as pending, so focus changes and the IME action on the search field are
        // handled, and schedules the idle hide.
        searchPending = true;
        postToUiDelayed(idleTask, 5000);
    }

    @Override
    public void pausePlayback() {
        togglePlayPause(false);
    }

    final void clearRestoreRequest() {
        setRestoreRequested(false);
    }

    private void resetPlaybackState() {
        autoReplay = false;
        videoReady = false;
        videoHooked = false;
        retryCount = 0;
    }

    private void restoreWindowWidth() {
        // -1 means the width was never changed for searching, so nothing is restored; after a
        // restore the marker is reset, which keeps a second call from applying the old width
        // again.
        if(savedWindowWidth != -1){
            SmallAppWindow window = getWindow();
            if(null != window){
                SmallAppWindow.Attributes attrs = window.getAttributes();
                attrs.width = savedWindowWidth;
                window.setAttributes(attrs);
                setImmersive(false);
            }
            savedWindowWidth = -1;
        }
    }

    @Override
    public void resumePlayback() {
        togglePlayPause(true);
    }

    @Override
    public Cursor runQuery(CharSequence query) {
        return SearchHistoryTable.getInstance(getApplicationContext()).searchHistory(query);
    }

    final void seekVideo(boolean forwards) {
        // Seeking backward within the first 5 seconds, or forward within the last 3, asks the
        // bridge to move to the previous or next item; otherwise the video jumps to 0 or to 5
        // seconds before its end. For example, at 2 s going back moves back in history, while at
        // 40 s it restarts the video.
        String videoJs =  "\tvar video = document.getElementsByTagName('video')[0];" +
                "\tif(video == null){ " +
                "\tvar iframes = document.getElementsByTagName('IFRAME'); " +
                "    var cnt = iframes.length; " +
                "    for(var i=0;i<cnt;i++){" +
                "\t\t\tvideo = iframes[i].contentWindow.document.getElementsByTagName('video')[0]; " +
                "        if(video){ " +
                "\t\t\t\tbreak;" +
                "\t\t\t}" +
                "\t\t} " +
                "}" +
                " var offset = "+ forwards +";" +
                "\tif(video){ " +
                "    if(((video.currentTime < 5 && !offset) || (video.currentTime > (video.duration-3) && offset))){" +
                "         if(SmallApp){ " +
                "\t\t\tSmallApp.jsGoBackOrForward(offset);" +
                "\t\t\t}" +
                "     }else{" +
                "\t\t\tvideo.currentTime=((offset)?(video.duration-5):(0));" +
                "     }" +
                "\t}else if(SmallApp){ " +
                "\t\tSmallApp.jsGoBackOrForward(offset); }";

        if (webView != null) {
            webView.evaluateScript(videoJs);
        }
    }


    final void loadPageIfNeeded(){
        // Runs once per load. It resets playback flags, recomputes the wake lock, injects the
        // fullscreen CSS, mirrors the URL into the search field unless the user is typing, and
        // schedules video setup 350 ms later on video pages.
        if(!pageLoaded){
            removeUiCallbacks(videoSetupTask);
            resetPlaybackState();
            updateAutoRotate();
            injectFullscreenCss();
            if(null != currentUrl){
                // The error page's address is kept out of the field so the field still shows the
                // URL that failed.
                if(!currentUrl.equals("file:///android_asset/error.html")){
                    if(!searchField.isFocused()){
                        searchField.setText(currentUrl);
                    }
                }
                if(isWindowLocked()){
                    SharedPreferences settings = AppSettings.getPreferences(getApplicationContext());
                    int defaultAnimTime = settings.getInt("ansp", 300);
                    ViewAnimUtils.fadeOut(topBar, defaultAnimTime, new ShowControlsIfHiddenTask(this));
                }
            }

            if(null != siteHandler){
                String videoId = siteHandler.getVideoId(currentUrl);
                if(videoId != null){
                    postToUiDelayed(videoSetupTask, 350);
                }
                String playlistId = siteHandler.getPlaylistId(currentUrl);
                // Audio focus is kept only when a video page stays in the same non-null playlist;
                // for example, playlist "A" followed by "A" keeps focus, while a change, a first
                // playlist or a page with no video releases it.
                if((lastPlaylistId != null && !lastPlaylistId.equals(playlistId)) || lastPlaylistId == null || videoId == null){

                    releaseAudioFocus();
                }
                lastPlaylistId = playlistId;
            }
            pageLoaded = true;
        }
    }

    final void scheduleVideoSetup() {
        // Posts the same setup runnable as loadPageIfNeeded, but with a longer 1 second delay.
        postToUiDelayed(videoSetupTask, 1000);
    }

    final void onPlaylistMissing() {
        Logger.log("JS: Video ended without a playlist");
        releaseAudioFocus();
    }

    public void shareUrl(){
        Intent share = new Intent(Intent.ACTION_SEND);
        // On the error page the field holds the URL that failed.
        share.putExtra(Intent.EXTRA_TEXT, "file:///android_asset/error.html".equals(currentUrl)? searchField.getText().toString(): currentUrl);
        share.setType("text/plain");
        Intent wrappedIntent = Intent.createChooser(share, getResources().getText(R.string.share));
        wrappedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(wrappedIntent);
        // The chooser opens outside the floating window, so the window minimizes out of its way.
        minimize();
    }

    @Override
    public void showControls() {
        removeUiCallbacks(hideBarsTask);
        ArrayList<View> extraViews = new ArrayList<View>();
        extraViews.add(menuButton);
        extraViews.add(pinButton);
        boolean restrictedSpace = isNarrowWindow();
        if(!restrictedSpace){
            extraViews.add(secondWinButton);
            extraViews.add(headerReturnButton);

        }else{
            extraViews.add(returnButton);
        }
        SharedPreferences settings = AppSettings.getPreferences(getApplicationContext());
        int defaultAnimSpeed = settings.getInt("ansp", 300);
        // A narrow, locked window also fades the top bar back in, because its back button sits
        // there.
        if(restrictedSpace && isWindowLocked()){
            ViewAnimUtils.fadeIn(topBar, defaultAnimSpeed, null);
        }
        if((isWebMode() || fullScreenView != null || restrictedSpace) && !isRestoreRequested()){
            postToUiDelayed(hideBarsTask, 4000);
        }
        for(View view: extraViews){
            ViewAnimUtils.fadeIn(view, defaultAnimSpeed, null);
        }
    }

    @Override
    public void onComplete() {
        // Narrow windows keep their bars and rely on the timed hide; wider ones switch to
        // immersive mode at once.
        if(isNarrowWindow()){
            showControls();
        }else{
            Logger.log("TTB4");
            setImmersive(true);
        }
    }

    @Override
    public void setImmersive(boolean immersive) {
        // Also sets the page video's native controls to the same value, so entering immersive mode
        // hands control to the page.
        super.setImmersive(immersive);
        setControlsVisible(immersive);
    }

    @Override
    public void onImmersiveChanged(boolean mode) {
        // Cancels any running fade so that it cannot override the visibility set here.
        this.topBar.animate().cancel();
        this.topBar.setVisibility((mode)? View.INVISIBLE: View.VISIBLE);
    }
    final void toggleAutoReplay() {
        // Sets the page video's loop to the opposite of the current autoReplay value and reports
        // the result through the bridge's jsAutoReplay; the field itself is not changed in this
        // method. Sites that report they cannot seek, and pages without a video, are left alone.
        boolean valid = (siteHandler != null)? siteHandler.isSeekable(): true;
        if(valid){
            boolean loop = !autoReplay;
            String videoJs = "\tvar video = document.getElementsByTagName('video')[0];" +
                    "\tif(video == null){ " +
                    "\tvar iframes = document.getElementsByTagName('IFRAME'); " +
                    "    var cnt = iframes.length; " +
                    "    for(var i=0;i<cnt;i++){" +
                    "\t\t\tvideo = iframes[i].contentWindow.document.getElementsByTagName('video')[0]; " +
                    "        if(video){ " +
                    "\t\t\t\tbreak;" +
                    "\t\t\t}" +
                    "\t\t} " +
                    "}" +
                    "\tif(video){ " +
                    "\tvideo.loop = " + loop + ";" +
                    "\t\tif(" + "SmallApp" + "){" +
                    " \t\t" + "SmallApp" + ".jsAutoReplay((video.loop?1:0));" +
                    " \t}" +
                    "\t}";
            if (webView != null) {
                webView.evaluateScript(videoJs);
            }
        }
    }
    private void setControlsVisible(boolean visible) {
        // Sets the HTML video controls attribute on the first video found; it is a no-op when
        // there is none or no WebView.
        String videoJs =  "\tvar video = document.getElementsByTagName('video')[0];" +
                "\tif(video == null){ " +
                "\tvar iframes = document.getElementsByTagName('IFRAME'); " +
                "    var cnt = iframes.length; " +
                "    for(var i=0;i<cnt;i++){" +
                "\t\t\tvideo = iframes[i].contentWindow.document.getElementsByTagName('video')[0]; " +
                "        if(video){ " +
                "\t\t\t\tbreak;" +
                "\t\t\t}" +
                "\t\t} " +
                "}" +
                "\tif(video){ " +
                "\tvideo.controls = " + visible + "; }";
        if (webView != null) {
            webView.evaluateScript(videoJs);
        }
    }

    final void togglePlayPause(boolean play) {
        // Passing true always starts playback; passing false flips the current state, playing a
        // paused video and pausing a playing one.
        String videoJs =  "\tvar video = document.getElementsByTagName('video')[0];" +
                "\tif(video == null){ " +
                "\tvar iframes = document.getElementsByTagName('IFRAME'); " +
                "    var cnt = iframes.length; " +
                "    for(var i=0;i<cnt;i++){" +
                "\t\t\tvideo = iframes[i].contentWindow.document.getElementsByTagName('video')[0]; " +
                "        if(video){ " +
                "\t\t\t\tbreak;" +
                "\t\t\t}" +
                "\t\t} " +
                "}" +
                "\tif(video){" +
                "\t\tif(video.paused || "+ play +"){" +
                "\t\t\tvideo.play();" +
                "\t\t}else if(!video.paused){" +
                "\t\t\tvideo.pause();" +
                "\t\t}" +
                "\t}";
        if (webView != null) {
            webView.evaluateScript(videoJs);
        }
    }
    final void setPlaying(boolean play) {
        // Unlike togglePlayPause, this forces the given state regardless of whether the video is
        // paused.
        String videoJs =  "\tvar video = document.getElementsByTagName('video')[0];" +
                "\tif(video == null){ " +
                "\tvar iframes = document.getElementsByTagName('IFRAME'); " +
                "    var cnt = iframes.length; " +
                "    for(var i=0;i<cnt;i++){" +
                "\t\t\tvideo = iframes[i].contentWindow.document.getElementsByTagName('video')[0]; " +
                "        if(video){ " +
                "\t\t\t\tbreak;" +
                "\t\t\t}" +
                "\t\t} " +
                "}" +
                "\tif(video){" +
                "\t\tif("+ play +"){" +
                "\t\t\tvideo.play();" +
                "\t\t}else {" +
                "\t\t\tvideo.pause();" +
                "\t\t}" +
                "\t}";
        if (webView != null) {
            webView.evaluateScript(videoJs);
        }
    }

    @Override
    public void onFocusRestored() {
        Logger.log("DUCK: unDuck Called");
        if(null != webView){
            // Restores full volume on a playing video after onDucked lowered it to 0.4; a paused
            // video is left as it is.
            String videoJs = "\tvar video = document.getElementsByTagName('video')[0];" +
                    "\tif(video == null){ " +
                    "\tvar iframes = document.getElementsByTagName('IFRAME'); " +
                    "    var cnt = iframes.length; " +
                    "    for(var i=0;i<cnt;i++){" +
                    "\t\t\tvideo = iframes[i].contentWindow.document.getElementsByTagName('video')[0]; " +
                    "        if(video){ " +
                    "\t\t\t\tbreak;" +
                    "\t\t\t}" +
                    "\t\t} " +
                    "}" +
                    "\tif(video && !video.paused){ " +
                    "\tvideo.volume  = " + 1.0 + ";" +
                    " }";
            webView.evaluateScript(videoJs);
        }
    }

    @Override
    public boolean onBackKey(View focusedView) {
        if(focusedView == searchField){
            searchField.setText(currentUrl);
            webView.requestFocus();
        }else if (webView != null && webView.canGoBack()) {
            onClick(headerReturnButton);
        } else {
            minimize();
        }
        return true;
    }
}

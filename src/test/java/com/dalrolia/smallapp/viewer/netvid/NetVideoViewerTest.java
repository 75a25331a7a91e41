/*
 * Drives the web video viewer through the small-app host and checks what it loads, injects and
 * reports. start() launches it, pumps the host, reports the first load as finished and idles the
 * main looper; tearDown closes any viewer still running, so each test begins with a fresh
 * instance. menu(), type() and answerDialog() act through its popup menus, address field and
 * dialog activity. page() calls the JavaScript bridge as the loaded page would, and playPauseKey()
 * reads the media notification. The static proxy and its fetched log outlive single tests, so
 * setUp clears the log.
 */
package com.dalrolia.smallapp.viewer.netvid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;

import com.dalrolia.smallapp.viewer.DialogActivity;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.ViewerApp;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.smallapp.viewer.task.ViewerLauncher;
import com.sony.smallapp.SmallAppHost;
import com.sony.smallapp.SmallApplicationManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * The web video viewer as the host starts it. Robolectric's WebView records what it is given and
 * reports each load as finished; the page's side of the SmallApp bridge is called as a page would.
 * Every outside address the viewer fetches (thumbnails) goes to a proxy on 127.0.0.1 that this
 * test runs, which serves a 1x1 PNG and records the request.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the session's metadata parcels the fetched thumbnail
public class NetVideoViewerTest {
    /**
     * The bare watch address; tests append list, t and other parameters and compare the loaded URL
     * against it.
     */
    private static final String WATCH = "https://www.youtube.com/watch?v=abcdefghijk";
    /**
     * The address the viewer loads for video x7abc; the typed Dailymotion forms are expected to
     * normalise to it.
     */
    private static final String DM_VIDEO = "http://www.dailymotion.com/video/x7abc?html=1&autoplay=1&start=0";
    /**
     * Appended on the server's handler thread and read by the test thread, hence a copy-on-write
     * list.
     */
    private static final List<String> fetched = new CopyOnWriteArrayList<>();
    private static HttpServer proxy;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SmallAppHost host = new SmallAppHost();
    private NetVideoViewer viewer;

    @BeforeClass
    public static void startProxy() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1x1 RGB image encoded once and served as every response body.
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, read back below once the server is bound.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            fetched.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // A HEAD request gets length -1, meaning headers only, so no body is written.
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : png.size());
            if (!head) {
                exchange.getResponseBody().write(png.toByteArray());
            }
            exchange.close();
        });
        proxy.start();
        // Routes both schemes through the proxy for connections that use the JVM's default proxy
        // settings.
        for (String scheme : new String[] { "http", "https" }) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(proxy.getAddress().getPort()));
        }
    }

    @AfterClass
    public static void stopProxy() {
        // The proxy settings stay, so that a late background fetch still finds no way out.
        proxy.stop(0);
    }

    @Before
    public void setUp() {
        // Committed synchronously so the value is stored before the viewer starts.
        AppSettings.getPreferences(app).edit().putBoolean("youtube_first", false).commit();
        // Cleared so the thumbnail test counts only its own fetches.
        fetched.clear();
    }

    @After
    public void tearDown() {
        // Skipped when a test already ended the viewer, as the sleep timer test does.
        if (host.get(NetVideoViewer.class) != null) {
            close();
        }
    }

    /**
     * Closes the viewer. Its last load, about:blank, is not reported: Robolectric's cookie store
     * refuses that address.
     */
    private void close() {
        web().performNoPageLoadClientCallbacks();
        // finish only queues the close; pump carries it out so the host drops the instance.
        viewer.finish();
        host.pump();
    }

    /** Starts the viewer as a view intent (the tray, for null) does; its WebView finishes each load. */
    private void start(String url) {
        // null starts the app directly with no data; an address goes through ViewerLauncher as a
        // VIEW intent.
        if (url == null) {
            SmallApplicationManager.startApplication(app, new Intent(app, NetVideoViewer.class));
        } else {
            ViewerLauncher.startNetVideoViewer(app, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        host.pump();
        viewer = host.get(NetVideoViewer.class);
        // Reporting the first load as finished and idling 1000 ms lets posted follow-up work run
        // before the test acts.
        web().performSuccessfulPageLoadClientCallbacks();
        idle(1000);
    }

    private ShadowWebView web() {
        return shadowOf(viewer.webView);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void menu(View button, int item) {
        button.performClick();
        // Picks the item from the popup that the click just opened, as a tap on it would.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle(1000);
    }

    /** Opens the address field from the menu, types the text and presses search. */
    private void type(String text) {
        menu(viewer.menuButton, R.id.paste_yt_url);
        viewer.searchField.setText(text);
        // The search action submits the typed text as the keyboard's search key would.
        viewer.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(1000);
    }

    private String offered(String typed) {
        Cursor cursor = viewer.runQuery(typed);
        // Column 1 of the first row is the offered text; an empty cursor gives null.
        String first = cursor.moveToFirst() ? cursor.getString(1) : null;
        cursor.close();
        return first;
    }

    @Test
    public void siteAddressesOpenTheirWatchPages() {
        start(WATCH + "&list=PLxyz&t=30");
        // t=30 is rewritten as t=30s and the list parameter kept.
        assertEquals(WATCH + "&list=PLxyz&t=30s", web().getLastLoadedUrl());

        type("https://www.youtube.com/embed/abcdefghijk?start=5");
        // An embed link with start=5 becomes the watch page with t=5s.
        assertEquals(WATCH + "&t=5s", web().getLastLoadedUrl());
        type("www.dailymotion.com/video/x7abc_title");
        assertEquals(DM_VIDEO, web().getLastLoadedUrl());
        type("http://www.dailymotion.com/embed/video/x7abc");
        // Both the path with a title suffix and the embed form load DM_VIDEO.
        assertEquals(DM_VIDEO, web().getLastLoadedUrl());
        type("twitch.tv/somechannel/hls");
        // The trailing /hls is dropped and the channel page loaded.
        assertEquals("http://www.twitch.tv/somechannel", web().getLastLoadedUrl());
    }

    private JsBridge page() {
        // The object the viewer registered under the name SmallApp is its JsBridge.
        return (JsBridge) web().getJavascriptInterface("SmallApp");
    }

    private void answerDialog(int button) {
        // The viewer asks through DialogActivity; building it from the next started activity shows
        // the dialog whose button is clicked.
        Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(1000);
    }

    /** The key that the media notification's middle (play/pause) action sends, 0 without one. */
    private int playPauseKey() {
        // Action index 1 is the middle action; its pending intent carries the media key event read
        // below.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(48);
        return shown == null ? 0 : ((KeyEvent) shadowOf(shown.actions[1].actionIntent).getSavedIntent()
                .getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode();
    }

    @Test
    public void theHomeButtonOpensTheChosenSitesHome() {
        start(WATCH);
        menu(viewer.homeButton, R.id.dailymotion_home);
        assertEquals("http://www.dailymotion.com/", web().getLastLoadedUrl());
    }

    @Test
    public void aSearchNamingASiteIsSearchedOnTheCurrentSiteAndOfferedNextTime() throws InterruptedException {
        start(WATCH);
        type("youtube tutorial");
        // Text naming a site is no address, so it is searched on YouTube, the current site, with
        // the space encoded as %20.
        assertEquals("https://www.youtube.com/results?q=youtube%20tutorial", web().getLastLoadedUrl());
        type("dailymotion compilation");
        assertEquals("https://www.youtube.com/results?q=dailymotion%20compilation", web().getLastLoadedUrl());

        // Waits until the second search is offered for the prefix dai, so both searches are
        // stored.
        host.runUntil(() -> offered("dai") != null);
        assertEquals("youtube tutorial", offered("you"));
        // A leading quote in the typed text still matches the stored search.
        assertEquals("youtube tutorial", offered("\"you"));
    }

    @Test
    public void backGoesToThePreviousPageOrSaysThereIsNone() {
        start(WATCH);
        viewer.headerReturnButton.performClick();
        // With no history, back only shows the cant_back toast.
        assertEquals(app.getString(R.string.cant_back), ShadowToast.getTextOfLatestToast());

        web().pushEntryToHistory(WATCH);
        web().pushEntryToHistory(DM_VIDEO);
        viewer.headerReturnButton.performClick();
        // With two history entries, back calls goBack once.
        assertEquals(1, web().getGoBackInvocations());
    }

    @Test
    public void shareAndRefreshAfterAFailedLoadUseTheFailedAddress() {
        start(WATCH);
        // The shared address carries the current position, here t=0s.
        String page = WATCH + "&t=0s";
        viewer.findViewById(R.id.btn_share).performClick();
        Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(page, shared.getStringExtra(Intent.EXTRA_TEXT));

        web().getWebViewClient().onReceivedError(viewer.webView, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", page);
        idle(1000);
        assertEquals("file:///android_asset/error.html", web().getLastLoadedUrl());
        viewer.findViewById(R.id.btn_share).performClick();
        shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Share and refresh still use the failed page's address, not the error page.
        assertEquals(page, shared.getStringExtra(Intent.EXTRA_TEXT));
        viewer.onRefresh();
        assertEquals(page, web().getLastLoadedUrl());
    }

    @Test
    public void theMenuTogglesEmbedModeAtThePagePosition() {
        start(WATCH);
        menu(viewer.menuButton, R.id.toggle_web_mode);
        // Switching modes first asks the page for its position through jsStoreTime.
        assertTrue(web().getLastEvaluatedJavascript().contains("SmallApp.jsStoreTime("));
        page().jsStoreTime(42, 1);
        idle(1000);
        // The reported 42 s becomes start=42 in the embed URL.
        assertEquals("https://www.youtube.com/embed/abcdefghijk?fs=0&controls=2&autoplay=1&start=42",
                web().getLastLoadedUrl());

        menu(viewer.menuButton, R.id.toggle_web_mode);
        page().jsStoreTime(50, 1);
        idle(1000);
        // Toggling back with 50 s loads the watch page at t=50s.
        assertEquals(WATCH + "&t=50s", web().getLastLoadedUrl());
    }

    @Test
    public void aVideoWithoutPlaylistReplaysAndTheMenuTurnsThatOff() {
        start(WATCH);
        page().jsReportSetup(true);
        idle(1000);
        // A set-up report of true makes the viewer inject a looping video.
        assertTrue(web().getLastEvaluatedJavascript().contains("video.loop = true;"));
        page().jsAutoReplay(1);

        viewer.menuButton.performClick();
        // After jsAutoReplay(1) the auto_replay item shows checked; choosing it injects video.loop
        // = false.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.auto_replay).isChecked());
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.auto_replay, 0);
        assertTrue(web().getLastEvaluatedJavascript().contains("video.loop = false;"));
    }

    @Test
    public void theSleepTimerClosesTheViewerAfterTheChosenMinutes() {
        start(WATCH);
        menu(viewer.menuButton, R.id.timer_menu);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        web().performNoPageLoadClientCallbacks();

        // Still open after 29 minutes and closed one minute later, so the positive answer sets 30
        // minutes.
        idle(29 * 60_000);
        host.pump();
        assertNotNull(host.get(NetVideoViewer.class));
        idle(60_000);
        host.pump();
        assertNull(host.get(NetVideoViewer.class));
    }

    @Test
    public void aClosedVideoWaitsForLaterAndResumesOnItsOwnSite() {
        start(WATCH);
        // Pausing at 95 s stores the position before the viewer closes.
        page().jsOnPause(95f);
        close();
        start(DM_VIDEO);
        close();

        // Started with no address, the viewer offers the stored video in a dialog; yes resumes the
        // YouTube page at 95 s, not the Dailymotion video closed later.
        start(null);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(WATCH + "&t=95s", web().getLastLoadedUrl());
    }

    @Test
    public void playPauseAndPositionFromThePageReachTheSessionAndTheMinimizedView() {
        start(WATCH);
        // Playing makes the notification's middle action a pause key.
        page().jsOnPlay(12.5f, "125.4");
        idle(100);
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, playPauseKey());
        // The playing page holds the audio focus, so other sounds duck it.
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
        page().jsOnPositionUpdate(61f);
        idle(100);
        // 61 s is shown as 0:01:01.
        assertEquals("0:01:01", viewer.miniDescriptionText.getText().toString());
        page().jsOnPause(62f);
        idle(100);
        // After a pause the middle action becomes play.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, playPauseKey());
    }

    @Test
    public void theMinimizedDailymotionPageShowsItsThumbnailFetchedOnce() throws InterruptedException {
        Uri thumbnail = Uri.parse("http://www.dailymotion.com/thumbnail/video/x7abc");
        start(DM_VIDEO);
        viewer.minimize();
        // The thumbnail is fetched through the proxy in the background; runUntil waits until the
        // app's bitmap cache holds it.
        host.runUntil(() -> ((ViewerApp) app).getBitmap(thumbnail, "image/*", false, null) != null);
        assertNotNull(((ViewerApp) app).getBitmap(thumbnail, "image/*", false, null));

        viewer.restoreWindow();
        viewer.minimize();
        idle(1000);
        // Minimizing a second time reuses the cached bitmap, leaving exactly one GET for the
        // thumbnail.
        assertEquals(1, fetched.stream().filter(("GET " + thumbnail)::equals).count());
    }

    @Test
    public void anUnpaidUserGetsNoSecondWindow() {
        start(WATCH);
        viewer.secondWinButton.performClick();
        host.pump();
        // The button only shows load_second_win_fail and no DualNetVideoViewer runs.
        assertEquals(app.getString(R.string.load_second_win_fail), ShadowToast.getTextOfLatestToast());
        assertNull(host.get(DualNetVideoViewer.class));
    }

    @Test
    public void onlyYoutubeStopsPlayingWhenMinimizedUnpaid() {
        start(DM_VIDEO);
        page().jsOnPlay(1f, "60");
        idle(100);
        viewer.minimize();
        // Minimized on Dailymotion the video keeps playing, so the notification still offers
        // pause.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, playPauseKey());
        close();

        start(WATCH);
        page().jsOnPlay(1f, "60");
        idle(100);
        viewer.minimize();
        // Minimized on YouTube the video is paused through injected JavaScript and no media
        // notification remains, so the key reads 0.
        assertTrue(web().getLastEvaluatedJavascript().contains("video.pause();"));
        assertEquals(0, playPauseKey());
    }
}

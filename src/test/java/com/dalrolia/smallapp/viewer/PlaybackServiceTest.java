/*
 * Starts a minimal media small app through the small-app host and checks what the shared base does
 * on its own. A second start reuses the running instance, a lost focus minimizes it after the
 * configured delay and tints its minimized frame, and a locale change replaces it. start() queues
 * the launch with SmallApplicationManager, then host.pump() delivers it and host.get() returns the
 * running instance, so each check sees the app only after pumping. The app's overrides return
 * fixed values or do nothing, so the base's behaviour is what gets measured.
 */
package com.dalrolia.smallapp.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.view.View;
import android.widget.TextView;

import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.util.ColorHelper;
import com.sony.smallapp.SmallAppHost;
import com.sony.smallapp.SmallAppWindow.WindowState;
import com.sony.smallapp.SmallApplicationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Locale;

/**
 * The small-app base (SmallAppBase, PlaybackService) run by the host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    /** The smallest media small app: it only counts its starts. */
    public static class CountingApp extends PlaybackService {
        /**
         * Incremented on each onStart, so a second intent delivered to the running instance counts
         * 2 instead of adding a new instance.
         */
        int starts = 0;
        /**
         * Kept so the tint test can walk up from it to the frame the base wraps it in.
         */
        View minimizedView;

        @Override
        public void onCreate() {
            super.onCreate();
            setContentView(new TextView(this));
            minimizedView = new TextView(this);
            setMinimizedView(minimizedView);
            // Turned on here; the focus-loss test relies on it to minimize anything.
            setAutoMinimizeEnabled(true);
        }

        @Override
        public void onStart() {
            super.onStart();
            starts++;
        }

        /**
         * No metadata, a fixed accent colour and empty controls leave the base's own behaviour as
         * the only thing under test.
         */
        @Override
        public MediaMetadataCompat loadMetadata() {
            return null;
        }

        @Override
        public int getAccentColor() {
            return Color.BLUE;
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public void pausePlayback() {
        }

        @Override
        public void resumePlayback() {
        }

        @Override
        public void refreshControls() {
        }

        @Override
        public void setWakeLockEnabled(boolean willKeep) {
        }

        @Override
        public void showControls() {
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SmallAppHost host = new SmallAppHost();

    private CountingApp start(Uri data) {
        SmallApplicationManager.startApplication(context,
                new Intent(context, CountingApp.class).setData(data));
        // pump delivers the queued start, after which get returns the running instance of the
        // class.
        host.pump();
        return host.get(CountingApp.class);
    }

    @Test
    public void aSecondStartHandsTheRunningAppTheNewIntentAndRestoresIt() {
        CountingApp app = start(Uri.parse("file:///a.jpg"));
        app.minimize();
        assertTrue(app.isMinimized());

        // The second start returns the same object, its intent replaced by b.jpg and its window
        // brought back from minimized to NORMAL.
        assertEquals(app, start(Uri.parse("file:///b.jpg")));
        assertEquals(2, app.starts);
        assertEquals("file:///b.jpg", app.getIntent().getDataString());
        assertEquals(WindowState.NORMAL, app.getWindow().getWindowState());
    }

    @Test
    public void focusLostMinimizesAfterTheDelayAndTintsTheMinimizedWindow() {
        // auto_min_delay 2 gives the 2000 ms traced below; trprt 128 becomes the alpha of the
        // tinted background.
        AppSettings.getPreferences(context).edit().putInt("auto_min_delay", 2).putInt("trprt", 128).commit();
        CountingApp app = start(null);
        // Simulates a touch outside the window, the focus loss that arms the auto-minimize delay.
        SmallAppHost.touchElsewhere(app);

        // 1999 ms is one short of 2 s, so the app is still open; one more millisecond reaches 2000
        // and it minimizes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertFalse(app.isMinimized());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(app.isMinimized());

        // Three levels above the minimized view sits the frame whose LayerDrawable carries the
        // tint.
        View tinted = (View) app.minimizedView.getParent().getParent().getParent();
        LayerDrawable background = (LayerDrawable) tinted.getBackground();
        // The base layer's colour is the accent Color.BLUE with alpha 128 taken from trprt.
        assertEquals(ColorHelper.applyAlpha(128, Color.BLUE), ((GradientDrawable) background
                .findDrawableByLayerId(R.id.background_base)).getColor().getDefaultColor());
    }

    @Test
    public void aLocaleChangeRestartsTheApp() {
        CountingApp app = start(Uri.parse("file:///a.jpg"));
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.JAPAN);
        // A configuration with a new locale queues a restart, which pump then carries out.
        app.onConfigurationChanged(configuration);
        host.pump();

        CountingApp restarted = host.get(CountingApp.class);
        // A new instance, started with the same data URI as the old one.
        assertNotSame(app, restarted);
        assertEquals("file:///a.jpg", restarted.getIntent().getDataString());
    }
}

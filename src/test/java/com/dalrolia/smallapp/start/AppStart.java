package com.dalrolia.smallapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.d.a.a.player.media.PlayerEngineTest;
import com.dalrolia.smallapp.viewer.LauncherActivity;
import com.dalrolia.smallapp.viewer.ProxyActivity;
import com.dalrolia.stub.billing.UnpaidBillingService;
import com.dalrolia.stub.media.MediaStoreProvider;
import com.dalrolia.util.BillingService;
import com.sony.smallapp.SmallAppHost;
import com.sony.smallapp.SmallApplication;
import com.sony.smallapp.SmallApplicationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start (see the README): runs the app under Robolectric as a device would, from the app icon,
 * with the stand-ins for the small-app host, the billing service and the MediaStore, which lists
 * the files of -Dstart.media=DIR as a camera folder. -Dstart.tap=KEY taps the setting with that
 * key, as a user would. Each shown screen and window is written as a PNG to
 * target/run/, and its texts are printed. This class is the host's part only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SmallAppHost host = new SmallAppHost();
    private int shots = 0;

    @Test
    public void start() throws IOException, InterruptedException {
        // The device's billing app, which the app binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingService.BIND_ACTION).setPackage(BillingService.VENDING_PACKAGE),
                new ComponentName(BillingService.VENDING_PACKAGE, UnpaidBillingService.class.getName()),
                new UnpaidBillingService());

        // The device's media: the given folder's files, as a camera folder in external storage.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String media = System.getProperty("start.media");
        if (media != null && !media.isEmpty()) {
            File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/" + new File(media).getName());
            folder.mkdirs();
            for (File file : new File(media).listFiles()) {
                File copy = new File(folder, file.getName());
                Files.copy(file.toPath(), copy.toPath());
                copy.setLastModified(file.lastModified());
            }
        }

        // The device's media player plays each file for -Dstart.duration ms (10 s by default).
        final int duration = Integer.parseInt(System.getProperty("start.duration", "10000"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        // The device's H.264 and AAC decoders, with which the media engine plays .mpd streams.
        PlayerEngineTest.addDecoders();
        // The user grants the storage permission when a viewer asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String open = System.getProperty("start.open", "");
        String view = System.getProperty("start.view", "");
        Activity screen = null;
        if (!open.isEmpty()) {
            // The small-app tray starts a viewer by its name.
            SmallApplicationManager.startApplication(app, new Intent().setClassName(app,
                    "com.dalrolia.smallapp.viewer." + open));
        } else if (!view.isEmpty()) {
            // Another app asks to view a file or a web address.
            Uri uri = view.contains("://") ? Uri.parse(view) : Uri.fromFile(new File(view));
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, app.getContentResolver().getType(uri))
                    .setClassName(app, ProxyActivity.class.getName());
            screen = Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
        } else {
            Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            Intent next = shadowOf(launcher).getNextStartedActivity();
            screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
            String tap = System.getProperty("start.tap");
            if (tap != null && !tap.isEmpty()) {
                tap((ListView) screen.findViewById(android.R.id.list), tap);
            }
        }
        settle();

        if (screen != null && !screen.isFinishing()) {
            show("screen", screen.getWindow().getDecorView());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                show("dialog", dialog.getWindow().getDecorView());
            }
        }
        for (SmallApplication smallApp : host.running()) {
            show(smallApp.getClass().getSimpleName(), SmallAppHost.windowView(smallApp));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Lets the app's background work and its main looper run for a while, as a device would. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            host.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user's tap on the row whose preference has this key. */
    private static void tap(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(String name, View view) throws IOException {
        int width = view.getWidth() > 0 ? view.getWidth() : app.getResources().getDisplayMetrics().widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : app.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, width, Math.max(view.getMeasuredHeight(), 1));
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(view.getMeasuredHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/run");
        dir.mkdirs();
        File file = new File(dir, (++shots) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        printTexts(view);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

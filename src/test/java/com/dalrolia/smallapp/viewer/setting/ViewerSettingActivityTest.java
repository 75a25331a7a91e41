/*
 * Checks ViewerSettingActivity and the launcher that opens it: how a picked value is saved to
 * AppSettings' preferences and announced over LocalBroadcastManager, how a checkbox follows a
 * value changed elsewhere, and how a storage-permission request passed in the intent's extras
 * ends. open() registers a receiver for two actions before building the activity, so every such
 * broadcast lands in the broadcasts list. tap() clicks a preference's row the way a user does, and
 * the looper is idled so its effects have run before the asserts.
 */
package com.dalrolia.smallapp.viewer.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;

import com.dalrolia.smallapp.viewer.LauncherActivity;
import com.dalrolia.smallapp.viewer.PlaybackServiceTest;
import com.dalrolia.smallapp.viewer.R;
import com.sony.smallapp.SmallAppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen, opened from the app icon or by a viewer that needs the storage permission.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class ViewerSettingActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences the activity writes, read back to check stored values and types.
     */
    private final SharedPreferences prefs = AppSettings.getPreferences(context);
    /**
     * Actions of the watched broadcasts in arrival order; a new test instance starts it empty.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * The receiver is registered before setup(), so broadcasts sent while the activity is created,
     * started and resumed are counted as well.
     */
    private ViewerSettingActivity open(Intent intent) {
        IntentFilter filter = new IntentFilter("com.dalrolia.smallapp.viewer.ADJUST_BACKGROUND");
        filter.addAction("com.dalrolia.smallapp.viewer.UPDATE_WAKE_LOCK");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                broadcasts.add(i.getAction());
            }
        }, filter);
        return Robolectric.buildActivity(ViewerSettingActivity.class, intent).setup().get();
    }

    /** A user's tap on the setting's row. */
    private static void tap(ViewerSettingActivity activity, String key) {
        // Finds the row whose adapter item is the very Preference object for the key, then clicks
        // it with no view; an unknown key clicks nothing.
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == activity.findPreference(key)) {
                activity.getListView().performItemClick(null, i, adapter.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAppIconOpensTheSettingsScreen() {
        // Starting the launcher is enough for it to start the settings activity and finish itself.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ViewerSettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aChosenValueIsKeptAsTheIntTheViewersReadAndAnnounced() {
        ViewerSettingActivity activity = open(new Intent());
        ListPreference opacity = (ListPreference) activity.findPreference("trprt");
        // Before any choice the list holds its default as the string "191".
        assertEquals("191", opacity.getValue());

        // Opens the list dialog; picking entry 2 there stores 255, read back below as an int, not
        // as the list's string.
        tap(activity, "trprt");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Toggles the unchecked wsopd checkbox to true.
        tap(activity, "wsopd");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(255, prefs.getInt("trprt", 191));
        assertTrue(prefs.getBoolean("wsopd", false));
        // The two changes together produce two broadcasts of the watched actions.
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void aViewersPinChangeShowsOnTheScreen() {
        ViewerSettingActivity activity = open(new Intent());
        // The value is changed in the preferences without going through the screen, then
        // ref_pin_vid is broadcast, and the activity must re-read it into the checkbox.
        prefs.edit().putBoolean("pin_vid", true).commit();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ref_pin_vid"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((CheckBoxPreference) activity.findPreference("pin_vid")).isChecked());
    }

    @Test
    public void aGrantedPermissionStartsTheViewerThatAskedForIt() {
        // The extras name the permission to ask for and the class to start once it is granted; the
        // activity requests it as soon as it is set up.
        ViewerSettingActivity activity = open(new Intent()
                .putExtra("PERMISSION_REQUEST", Manifest.permission.READ_EXTERNAL_STORAGE)
                .putExtra("PERMISSION_REQUEST_SOURCE", PlaybackServiceTest.CountingApp.class));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Passes the system's answer in directly: request code 1, permission granted.
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // A host created after the grant, once pumped, holds the CountingApp the activity started.
        SmallAppHost host = new SmallAppHost();
        host.pump();

        assertNotNull(host.get(PlaybackServiceTest.CountingApp.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedPermissionIsExplained() {
        ViewerSettingActivity activity = open(new Intent()
                .putExtra("PERMISSION_REQUEST", Manifest.permission.READ_EXTERNAL_STORAGE)
                .putExtra("PERMISSION_REQUEST_SOURCE", PlaybackServiceTest.CountingApp.class));
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });

        // On denial the permission_denied toast is shown and the activity stays open.
        assertEquals(context.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}

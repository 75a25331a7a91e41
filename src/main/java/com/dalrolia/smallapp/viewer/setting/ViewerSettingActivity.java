/*
 * onCreate writes defaults, builds the screen and copies each stored int into its list preference,
 * whose string the change listener parses back. A local receiver, registered in onCreate and
 * unregistered in onDestroy, refreshes the donation summary and pin checkboxes. A permission
 * request can arrive at creation or through onNewIntent, and its source class is held until the
 * result comes back. Clicking the donate entry starts billing, whose result returns through
 * onActivityResult.
 */
package com.dalrolia.smallapp.viewer.setting;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.task.BillingManager;
import com.dalrolia.util.ToastUtils;
import com.sony.smallapp.SmallApplicationManager;

/**
 * The settings screen. The int settings are kept as ints, which the viewers read. A change that
 * a running viewer must apply is broadcast to it. A viewer without the storage permission opens
 * this screen with PERMISSION_REQUEST; once it is granted, the viewer named by
 * PERMISSION_REQUEST_SOURCE is started again.
 */
@SuppressWarnings("deprecation")
public class ViewerSettingActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * These are parallel arrays: the key at each index is read with the default at the same index,
     * such as "ansp" with 300, so both must keep the same length and order.
     */
    private static final String[] INT_KEYS = { "auto_min_delay", "trprt", "ansp" };
    private static final int[] INT_DEFAULTS = { 3, 191, 300 };
    private static final int PERMISSION_REQUEST_CODE = 1;

    private final SettingsReceiver receiver = new SettingsReceiver(this);
    /**
     * Set by requestPermissionFor and cleared after each permission result, so only the pending
     * request's viewer can be restarted.
     */
    private Class permissionSource = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults are written before the screen is built and before the stored ints are read
        // below.
        AppSettings.init(getApplicationContext());
        addPreferencesFromResource(R.xml.settings);
        SharedPreferences prefs = AppSettings.getPreferences(getApplicationContext());
        for (int i = 0; i < INT_KEYS.length; i++) {
            ListPreference preference = (ListPreference) findPreference(INT_KEYS[i]);
            // A list preference holds String values, so a stored ansp of 300 selects the entry
            // whose value is "300".
            preference.setValue(String.valueOf(prefs.getInt(INT_KEYS[i], INT_DEFAULTS[i])));
            preference.setOnPreferenceChangeListener(this);
        }
        findPreference("wsopd").setOnPreferenceChangeListener(this);
        findPreference("auviarot").setOnPreferenceChangeListener(this);
        findPreference("donate").setOnPreferenceClickListener(this);
        refreshDonation();

        // SettingsReceiver drops the first four characters, so "ref_pin_img" refreshes the
        // "pin_img" checkbox; any action added here must follow that form or be "refdon".
        IntentFilter filter = new IntentFilter("refdon");
        filter.addAction("ref_pin_img");
        filter.addAction("ref_pin_vid");
        filter.addAction("ref_pin_yt");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
        // Checked on launch here and again in onNewIntent, for a request sent to an activity that
        // is already running.
        requestPermissionFor(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        requestPermissionFor(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void requestPermissionFor(Intent intent) {
        String permission = intent.getStringExtra("PERMISSION_REQUEST");
        if (permission != null) {
            permissionSource = (Class) intent.getSerializableExtra("PERMISSION_REQUEST_SOURCE");
            requestPermissions(new String[] { permission }, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes leave permissionSource untouched.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // Only the first result is read because one permission is requested; an empty result, as
        // when the request is interrupted, counts as denied and shows the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // If the permission is granted but no source viewer is named, the screen stays open
            // and nothing is shown.
            if (permissionSource != null) {
                SmallApplicationManager.startApplication(getApplicationContext(),
                        new Intent(getApplicationContext(), permissionSource));
                finish();
            }
        } else {
            ToastUtils.showToast(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_LONG);
        }
        permissionSource = null;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (preference instanceof ListPreference) {
            // The list value arrives as a String and is parsed to an int, throwing
            // NumberFormatException if it is not numeric; non-list preferences are not written
            // here.
            AppSettings.getPreferences(getApplicationContext()).edit()
                    .putInt(key, Integer.parseInt((String) newValue)).apply();
        }
        // The viewers read the new value when the broadcast arrives, after it is stored.
        String action = null;
        // Only these three keys notify running viewers; changes to "auto_min_delay" and "ansp"
        // send no broadcast.
        if ("trprt".equals(key)) {
            action = "com.dalrolia.smallapp.viewer.ADJUST_BACKGROUND";
        } else if ("wsopd".equals(key)) {
            action = "com.dalrolia.smallapp.viewer.UPDATE_WAKE_LOCK";
        } else if ("auviarot".equals(key)) {
            action = "com.dalrolia.smallapp.viewer.AUTO_ROTATE";
        }
        if (action != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(action));
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        BillingManager.setup(this);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with request code 10001 goes first to the billing helper when one exists; if
        // the helper handles it, the default handling is skipped.
        if (requestCode == 10001 && BillingManager.getHelper() != null
                && BillingManager.getHelper().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void refreshDonation() {
        boolean donated = AppSettings.getPreferences(getApplicationContext()).getBoolean("donate", false);
        findPreference("donate").setSummary(donated ? R.string.donated_summary : R.string.donate_summary);
    }

    /**
     * key must name a CheckBoxPreference, which is unchecked when the setting has no value.
     */
    void refreshPin(String key) {
        ((CheckBoxPreference) findPreference(key))
                .setChecked(AppSettings.getPreferences(getApplicationContext()).getBoolean(key, false));
    }
}

package com.dalrolia.smallapp.viewer.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalrolia.smallapp.viewer.R;

/**
 * The app's preferences: the user's choices from the settings screen and the state the viewers keep.
 */
public class AppSettings {

    /**
     * Writes the settings screen's defaults for the keys that have no value yet.
     */
    public static void init(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}

package com.dalrolia.util;

import android.util.Log;

/**
 * Writes the app's log lines under one tag, set once from the package name.
 */
public class Logger {
    private static String tag = "SmallApp";

    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void log(String message) {
        Log.i(tag, message);
    }

    public static void debug(String message) {
        Log.d(tag, message);
    }
}

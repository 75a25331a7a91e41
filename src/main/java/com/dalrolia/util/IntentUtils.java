package com.dalrolia.util;

import android.content.Context;

/**
 * Intent helpers.
 */
public class IntentUtils {

    /**
     * Records that the device's small-app host can't open the given URI in a viewer.
     */
    public static void reportUnsupported(Context context, String uri) {
        Logger.log(context.getPackageName() + ": small apps are not supported here; not opened: " + uri);
    }
}

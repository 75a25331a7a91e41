/*
 * Stand-in for the small-app host SDK (com.sony.smallapp), which no registry serves: starts a
 * small app, an Android service here. A running one gets the new intent, is restored and started
 * again (SmallApplication.onStartCommand).
 */
package com.sony.smallapp;

import android.content.Context;
import android.content.Intent;

public class SmallApplicationManager {

    public static boolean startApplication(Context context, Intent intent) {
        return context.startService(intent) != null;
    }
}

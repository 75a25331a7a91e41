package com.dalrolia.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on while enabled.
 */
public class WakeLockHelper {
    private final PowerManager.WakeLock wakeLock;

    @SuppressWarnings("deprecation")
    public WakeLockHelper(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "smallapp:viewer");
        wakeLock.setReferenceCounted(false);
    }

    public void enable() {
        wakeLock.acquire();
    }

    public void disable() {
        wakeLock.release();
    }
}

/*
 * Holds process-wide billing state in static fields and drives the billing helper. Both setup
 * overloads read the key from a raw resource. If no helper exists, they create one and start its
 * async setup with a listener; if a helper exists and setupComplete is set, they skip to the next
 * step. On the Activity path that step launches the donation purchase; on the Context path it
 * queries the inventory and reads the unlock settings. The listeners call back into setupComplete,
 * queryInventory, loadUnlockSettings and dispose, and dispose resets the helper and the flag so
 * the next setup starts over.
 */
package com.dalrolia.smallapp.viewer.task;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.widget.Toast;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.util.BillingHelper;
import com.dalrolia.util.Logger;
import com.dalrolia.util.ResourceReader;
import com.dalrolia.util.ToastUtils;

import java.io.IOException;

public class BillingManager {
    /**
     * Changed only by loadUnlockSettings; it starts as false.
     */
    private static boolean allowBackgroundPlayback = false;
    public static boolean isAllowBackgroundPlayback() {
        return allowBackgroundPlayback;
    }

    private static BillingHelper helper;
    public static BillingHelper getHelper() {
        return helper;
    }

    /**
     * Package-private so the setup listeners can set it; dispose clears it again.
     */
    static boolean setupComplete;

    public static void setup(Activity activity) {
        String data = null;
        try {
            data = ResourceReader.readRaw(activity, R.raw.playkey);
        } catch (IOException e) {
            ToastUtils.showToast(activity, "Invalid App Key!", Toast.LENGTH_LONG);
            dispose();
            return;
        }
        // When a helper exists but setup has not finished, the call does nothing, so repeated
        // calls during setup don't start a second one.
        if (helper == null) {
            helper = new BillingHelper(activity, data);
            helper.startSetup(new ActivityBillingSetupListener(activity));
        } else if (setupComplete) {
            BillingManager.purchaseDonation(activity);
        }
    }

    public static void setup(Context context) {
        String data = null;
        try {
            data = ResourceReader.readRaw(context, R.raw.playkey);
        } catch (IOException e) {
            ToastUtils.showToast(context, "Invalid App Key!", Toast.LENGTH_LONG);
            dispose();
            return;
        }
        if (helper == null) {
            helper = new BillingHelper(context, data);
            helper.startSetup(new BillingSetupListener(context));
        } else if (setupComplete) {
            queryInventory(context);
            loadUnlockSettings(context);
        }
    }
    
    /************************* Unlock settings ************************/
    final static void loadUnlockSettings(Context context) {
        // Reads the boolean resource allow_bg_pb from the separately installed unlock package. If
        // that package is missing, the flag is forced to false; if only the resource is missing,
        // the flag keeps its current value.
        try {
            Resources unlockRsc = context.getPackageManager().getResourcesForApplication(
                    "com.appmaker.smallapp.viewer.unlock");
            int resId = unlockRsc.getIdentifier("allow_bg_pb", "bool", "com.appmaker.smallapp.viewer.unlock");
            if (resId != 0) {
                allowBackgroundPlayback = unlockRsc.getBoolean(resId);
                Logger.debug("UNLOCK: BG PB is " + allowBackgroundPlayback);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            allowBackgroundPlayback = false;
        }
    }

    /**
     * Dereferences helper, so it is only reached once setup has created one.
     */
    static void queryInventory(Context context) {
        helper.endAsync();
        Logger.debug("Setup successful. Querying inventory.");
        helper.queryInventoryAsync(new InventoryListener(context));
    }

    public static void dispose() {
        // Errors from the helper's own dispose are swallowed, so the static reset below still
        // runs.
        try {
            if (helper != null)
                helper.dispose();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        helper = null;
        setupComplete = false;
    }

    static void purchaseDonation(Activity activity) {
        helper.endAsync();
        helper.launchPurchaseFlow(activity, "com.appmaker.smallapp.viewer.donation",
                10001, new PurchaseListener(activity));
    }

}

/*
 * Receives the inventory query result and records whether the donation item is owned. On failure
 * it only disposes the billing helper. On success it stores ownership under the "donate"
 * preference, broadcasts a local "refdon" intent so listeners can refresh, and then disposes the
 * helper, so each inventory query ends the billing session.
 */
package com.dalrolia.smallapp.viewer.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.util.ErrorInfo;
import com.dalrolia.util.Inventory;
import com.dalrolia.util.Logger;
import com.dalrolia.util.OnInventoryListener;

class InventoryListener implements OnInventoryListener {
    private final Context context;

    InventoryListener(Context context) {
        this.context = context;
    }

    @Override
    public void onInventoryReceived(ErrorInfo result, Inventory inventory) {
        Logger.debug("Query Inventory finished.");
        if (result.isFailure()) {
            Logger.debug("Query inventory was unsuccessful. Message: " + result.getMessage());
            BillingManager.dispose();
            return;
        }

        Logger.debug("Query inventory was successful.");

        // Ownership depends only on whether the inventory holds a purchase for the donation SKU.
        boolean pro = (inventory.getPurchase("com.appmaker.smallapp.viewer.donation") != null);
        Logger.debug("LICENSE: User is " + (pro ? "Pro" : "Free"));
        // apply updates the in-memory preferences at once, so receivers of the broadcast below
        // read the new value.
        AppSettings.getPreferences(context).edit().putBoolean("donate", pro).apply();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refdon"));
        BillingManager.dispose();
    }
}

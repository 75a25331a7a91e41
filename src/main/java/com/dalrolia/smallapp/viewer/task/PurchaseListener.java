/*
 * Handles the result of the donation purchase flow. A failed purchase shows a failure toast and
 * disposes the billing helper. A successful purchase of the donation SKU shows a success toast,
 * sets the "donate" preference to true and broadcasts a local "refdon" intent. A successful
 * purchase of any other SKU is only logged.
 */
package com.dalrolia.smallapp.viewer.task;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.util.ErrorInfo;
import com.dalrolia.util.Logger;
import com.dalrolia.util.OnPurchaseFinishedListener;
import com.dalrolia.util.Purchase;
import com.dalrolia.util.ToastUtils;

class PurchaseListener implements OnPurchaseFinishedListener {
    private final Activity activity;

    PurchaseListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseFinished(ErrorInfo result, Purchase purchase) {
        Logger.debug("Purchase finished: " + result + ", purchase: " + purchase);

        if (result.isFailure()) {
            ToastUtils.showToast(activity, R.string.donate_fail, Toast.LENGTH_LONG);
            BillingManager.dispose();
            return;
        }

        Logger.debug("Purchase successful.");

        if (purchase.getSku().equals("com.appmaker.smallapp.viewer.donation")) {
            // bought the premium deal. Congratulate the user.
            Logger.debug("Purchase is Pro. Unlocking All.");
            ToastUtils.showToast(activity, R.string.donate_success, Toast.LENGTH_LONG);
            // commit writes synchronously, so the flag is stored before the refresh broadcast goes
            // out.
            AppSettings.getPreferences(activity.getApplicationContext()).edit().putBoolean("donate", true).commit();
            LocalBroadcastManager.getInstance(activity.getApplicationContext())
                    .sendBroadcast(new Intent("refdon"));
        }
    }
}

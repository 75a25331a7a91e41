/*
 * Handles the end of billing setup on the Activity path. On failure it disposes BillingManager's
 * helper. On success it marks setup complete and launches the donation purchase for the activity
 * it was created with.
 */
package com.dalrolia.smallapp.viewer.task;

import android.app.Activity;

import com.dalrolia.util.ErrorInfo;
import com.dalrolia.util.Logger;
import com.dalrolia.util.OnSetupFinishedListener;

class ActivityBillingSetupListener implements OnSetupFinishedListener {
    private final Activity activity;

    ActivityBillingSetupListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSetupFinished(ErrorInfo result) {
        Logger.debug("IAB Setup finished.");

        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            Logger.debug("IAB Setup unsuccessful");
            BillingManager.dispose();
            return;
        }
        // With this flag set, a later BillingManager.setup(Activity) goes straight to
        // purchaseDonation for as long as the helper is kept.
        BillingManager.setupComplete = true;

        BillingManager.purchaseDonation(activity);
    }
}

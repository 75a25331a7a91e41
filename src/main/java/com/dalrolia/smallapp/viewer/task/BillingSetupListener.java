package com.dalrolia.smallapp.viewer.task;

import android.content.Context;

import com.dalrolia.util.ErrorInfo;
import com.dalrolia.util.Logger;
import com.dalrolia.util.OnSetupFinishedListener;

/**
 * Setup callback for the Context path. Success leads to an inventory query and an unlock check.
 * Failure disposes the helper.
 */
class BillingSetupListener implements OnSetupFinishedListener {
    private final Context context;

    BillingSetupListener(Context context) {
        this.context = context;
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
        // Set before the query, so a setup(Context) call made meanwhile takes the refresh branch.
        BillingManager.setupComplete = true;

        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        BillingManager.queryInventory(context);
        
        // load unlock settings
        BillingManager.loadUnlockSettings(context);
    }
}

package com.dalrolia.util;

/**
 * Called by BillingHelper once setup has finished.
 */
public interface OnSetupFinishedListener {
    void onSetupFinished(ErrorInfo result);
}

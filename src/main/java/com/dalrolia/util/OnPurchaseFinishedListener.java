package com.dalrolia.util;

/**
 * Called by BillingHelper once the purchase flow has ended (purchase is null on failure).
 */
public interface OnPurchaseFinishedListener {
    void onPurchaseFinished(ErrorInfo result, Purchase purchase);
}

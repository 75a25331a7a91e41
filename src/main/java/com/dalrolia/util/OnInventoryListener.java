package com.dalrolia.util;

/**
 * Called by BillingHelper once the inventory query has finished.
 */
public interface OnInventoryListener {
    void onInventoryReceived(ErrorInfo result, Inventory inventory);
}

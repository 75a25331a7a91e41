package com.dalrolia.util;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The device's in-app billing service (v3 shape), as BillingHelper sees it once bound. Answers are
 * response codes, or Bundles holding one under RESPONSE_CODE.
 */
public interface BillingService extends IInterface {
    String DESCRIPTOR = "com.dalrolia.util.BillingService";
    /** BillingHelper binds the service with this action in this package. */
    String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    String VENDING_PACKAGE = "com.android.vending";

    int RESULT_OK = 0;
    int RESULT_USER_CANCELED = 1;
    int RESULT_BILLING_UNAVAILABLE = 3;
    int RESULT_ITEM_UNAVAILABLE = 4;

    String RESPONSE_CODE = "RESPONSE_CODE";
    /** getPurchases: ArrayList of purchase JSON strings ({"productId": sku, ...}). */
    String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    /** getBuyIntent: the PendingIntent of the purchase screen. */
    String BUY_INTENT = "BUY_INTENT";
    /** The purchase screen's result Intent: one purchase JSON string. */
    String PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type)
            throws RemoteException;
}

// Stands in for the device's in-app billing service (the Play Store's, bound with
// "com.android.vending.billing.InAppBillingService.BIND"), a host app that is not built here.
package com.dalrolia.stub.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.dalrolia.util.BillingService;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A billing service binder that answers unpaid: billing is supported, nothing is owned and nothing
 * can be bought. Register it for BillingService.BIND_ACTION in BillingService.VENDING_PACKAGE
 * (under Robolectric: ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
 */
public class UnpaidBillingService extends Binder implements BillingService {
    private final ArrayList<String> owned = new ArrayList<>();

    public UnpaidBillingService() {
        attachInterface(this, DESCRIPTOR);
    }

    /** For tests only: from now on the SKU is reported as owned (paid). */
    public void markOwned(String sku) {
        owned.add("{\"productId\":" + JSONObject.quote(sku) + "}");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(PURCHASE_DATA_LIST, new ArrayList<>(owned));
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
        return answer;
    }
}

/*
 * startSetup binds the service and keeps it in the service field only if it reports in-app
 * support. The inventory and purchase calls reach it through service(), which fails with
 * ERROR_NOT_SET_UP until then. Failures travel inside BitmapException as an ErrorInfo and reach a
 * listener instead of being thrown. A purchase spans two calls: launchPurchaseFlow records the
 * listener and request code, and handleActivityResult, fed the activity's result, matches and
 * clears them. dispose clears all of it and unbinds.
 */
package com.dalrolia.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing (v3 shape) over the device's billing service, bound by intent. The key is taken
 * but purchases are not verified. Listeners are called directly, on the thread of the answer (the
 * main thread for the service connection).
 */
public class BillingHelper {
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    // The helper's own failures, below the service's response codes.
    private static final int ERROR_NOT_SET_UP = -1;
    private static final int ERROR_REMOTE = -2;
    private static final int ERROR_BAD_RESPONSE = -3;

    /**
     * The application context, so the binding is not tied to one activity; the key argument is not
     * stored.
     */
    private final Context context;
    /**
     * Also the identity checked in onServiceConnected: a later startSetup replaces it and dispose
     * nulls it.
     */
    private ServiceConnection connection;
    private BillingService service;
    private OnPurchaseFinishedListener purchaseListener;
    private int purchaseRequestCode;

    public BillingHelper(Context context, String key) {
        this.context = context.getApplicationContext();
    }

    /**
     * Binds the billing service; setup succeeds once it is bound and supports in-app items.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A stale callback returns without setting service or calling the listener.
                if (connection != this) {
                    return; // disposed meanwhile
                }
                ErrorInfo result = new ErrorInfo(BillingService.RESULT_OK, "Setup successful.");
                try {
                    // queryLocalInterface yields an object only for a binder whose local interface
                    // matches DESCRIPTOR; anything else, a null binder included, ends setup with
                    // ERROR_NOT_SET_UP.
                    IInterface local = binder == null ? null
                            : binder.queryLocalInterface(BillingService.DESCRIPTOR);
                    if (!(local instanceof BillingService)) {
                        throw new BitmapException(ERROR_NOT_SET_UP, "No billing service bound.");
                    }
                    service = (BillingService) local;
                    // A non-zero answer is thrown with the service's own code and caught below,
                    // which clears service again.
                    check(service.isBillingSupported(API_VERSION, context.getPackageName(),
                            ITEM_TYPE), "In-app billing not supported.");
                } catch (RemoteException e) {
                    service = null;
                    result = new ErrorInfo(ERROR_REMOTE, "Billing service failed: " + e);
                } catch (BitmapException e) {
                    service = null;
                    result = e.getError();
                }
                listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then fail in service() with ERROR_NOT_SET_UP.
                service = null;
            }
        };
        // An explicit package is required because bindService rejects implicit intents from
        // Android 5.0 on.
        Intent intent = new Intent(BillingService.BIND_ACTION)
                .setPackage(BillingService.VENDING_PACKAGE);
        // A refused bind reports RESULT_BILLING_UNAVAILABLE at once, on the caller's thread.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new ErrorInfo(BillingService.RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Forgets a purchase flow still waiting for its result, so the next operation starts clean.
     */
    public void endAsync() {
        purchaseListener = null;
    }

    /**
     * Calls the service on the caller's thread and calls the listener before returning; on failure
     * the listener gets a null inventory.
     */
    public void queryInventoryAsync(OnInventoryListener listener) {
        Inventory inventory = new Inventory();
        ErrorInfo result = new ErrorInfo(BillingService.RESULT_OK, "Inventory refreshed.");
        try {
            Bundle owned = service().getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE);
            check(owned.getInt(BillingService.RESPONSE_CODE), "Error refreshing inventory.");
            // A missing list counts as nothing owned; one unreadable entry fails the whole query
            // with ERROR_BAD_RESPONSE.
            ArrayList<String> list = owned.getStringArrayList(BillingService.PURCHASE_DATA_LIST);
            if (list != null) {
                for (String json : list) {
                    // Keyed by SKU, so a later purchase of the same SKU replaces the earlier one.
                    inventory.addPurchase(parse(json));
                }
            }
        } catch (RemoteException e) {
            result = new ErrorInfo(ERROR_REMOTE, "Billing service failed: " + e);
        } catch (BitmapException e) {
            result = e.getError();
        }
        listener.onInventoryReceived(result, result.isSuccess() ? inventory : null);
    }

    /**
     * Opens the service's purchase screen; its result comes back through handleActivityResult.
     * A refusal ends the flow at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnPurchaseFinishedListener listener) {
        ErrorInfo result;
        try {
            Bundle buy = service().getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE);
            check(buy.getInt(BillingService.RESPONSE_CODE), "Unable to buy " + sku + ".");
            PendingIntent screen = buy.getParcelable(BillingService.BUY_INTENT);
            if (screen == null) {
                throw new BitmapException(ERROR_BAD_RESPONSE, "No purchase screen.");
            }
            // Recorded only once the purchase screen is in hand.
            purchaseListener = listener;
            purchaseRequestCode = requestCode;
            activity.startIntentSenderForResult(screen.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
            // The outcome arrives later through handleActivityResult.
            return;
        } catch (RemoteException | IntentSender.SendIntentException e) {
            result = new ErrorInfo(ERROR_REMOTE, "Purchase flow failed: " + e);
        } catch (BitmapException e) {
            result = e.getError();
        }
        // Any failure, even one after recording when the screen could not be started, drops the
        // pending flow and reports at once.
        purchaseListener = null;
        listener.onPurchaseFinished(result, null);
    }

    /**
     * Returns true if the result belongs to the pending purchase flow; its listener then hears it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnPurchaseFinishedListener listener = purchaseListener;
        // Results for another request code, or with no flow pending, are left to the caller.
        if (listener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        // Cleared before the listener runs, so a repeated result with the same code returns false.
        purchaseListener = null;
        try {
            // A canceled screen and a missing result Intent both report RESULT_USER_CANCELED.
            if (resultCode != Activity.RESULT_OK || data == null) {
                throw new BitmapException(BillingService.RESULT_USER_CANCELED,
                        "Purchase canceled.");
            }
            // A result without RESPONSE_CODE counts as RESULT_OK.
            check(data.getIntExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_OK),
                    "Purchase failed.");
            Purchase purchase = parse(data.getStringExtra(BillingService.PURCHASE_DATA));
            listener.onPurchaseFinished(new ErrorInfo(BillingService.RESULT_OK, "Success."),
                    purchase);
        } catch (BitmapException e) {
            listener.onPurchaseFinished(e.getError(), null);
        }
        return true;
    }

    public void dispose() {
        ServiceConnection bound = connection;
        // Nulled before unbinding, so a connection callback still on its way fails the identity
        // check.
        connection = null;
        service = null;
        purchaseListener = null;
        if (bound != null) {
            context.unbindService(bound);
        }
    }

    private BillingService service() throws BitmapException {
        if (service == null) {
            throw new BitmapException(ERROR_NOT_SET_UP, "Billing is not set up.");
        }
        return service;
    }

    private static void check(int response, String message) throws BitmapException {
        // The code is thrown unchanged, so the listener's ErrorInfo carries the service's own
        // response.
        if (response != BillingService.RESULT_OK) {
            throw new BitmapException(response, message);
        }
    }

    private static Purchase parse(String json) throws BitmapException {
        try {
            // Null data is parsed as empty text; Purchase needs a productId field, and any JSON
            // failure becomes ERROR_BAD_RESPONSE.
            return new Purchase(json == null ? "" : json);
        } catch (JSONException e) {
            throw new BitmapException(ERROR_BAD_RESPONSE, "Bad purchase data: " + json, e);
        }
    }
}

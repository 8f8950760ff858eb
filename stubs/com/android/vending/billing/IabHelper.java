package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;

/**
 * Stand-in for Google's in-app billing helper, which no registry serves, with only the members
 * that PayResultActivity calls. It binds Google Play's billing service as BillingHelper does and
 * runs the setup, the query of owned items, the purchase flow and consumption through it; the
 * listeners are called on the caller's thread. c(listener) queries again, c(activity, ...) starts
 * the purchase flow and c() ends the helper.
 */
public class IabHelper {

    static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private ServiceConnection connection;
    private IBinder service;
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * The key is not used: this stand-in checks no signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = binder;
                // Reports success as soon as the service binds; Google's helper first asks the
                // service whether in-app billing version 3 is supported and reports an error if it
                // is not.
                listener.onIabSetupFinished(binder != null ? new IabResult(0, "Setup successful.")
                        : new IabResult(3, "Billing service unavailable on device."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        c(listener);
    }

    public void c(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        try {
            Bundle owned = callForBundle(4, "inapp", null);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != 0) {
                listener.onQueryInventoryFinished(new IabResult(response, "Error refreshing inventory."), null);
                return;
            }
            // Reads a single page of owned items; Google's helper follows the continuation token
            // to fetch the remaining pages.
            for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                inventory.add(new Purchase(purchaseData));
            }
        } catch (RemoteException | JSONException e) {
            listener.onQueryInventoryFinished(new IabResult(-1001, "Error refreshing inventory: " + e), null);
            return;
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
    }

    public void c(Activity activity, String sku, int requestCode,
                  OnIabPurchaseFinishedListener listener, String payload) {
        try {
            Bundle buy = callForBundle(3, sku, "inapp", payload);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            this.requestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(-1004, "Failed to send intent."), null);
        }
    }

    /**
     * Ends the purchase flow with the purchase screen's answer; false when the result is not the
     * flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        if (listener == null || requestCode != this.requestCode) {
            return false;
        }
        purchaseListener = null;
        IabResult result = new IabResult(-1005, "User canceled.");
        Purchase purchase = null;
        // Any result code but RESULT_OK counts as a user cancel here, and the response code inside
        // data is not read; Google's helper checks that code and reports other failures under
        // their own codes.
        if (resultCode == Activity.RESULT_OK) {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                result = new IabResult(0, "Success.");
            } catch (JSONException | RuntimeException e) {
                result = new IabResult(-1002, "Failed to read purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        int response;
        try {
            Parcel reply = call(5, purchase.token);
            response = reply.readInt();
            reply.recycle();
        } catch (RemoteException e) {
            response = -1001;
        }
        listener.onConsumeFinished(purchase, new IabResult(response, (response == 0
                ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku()));
    }

    public void c() {
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * One call to the billing service, written as its interface reads it: API version 3, this
     * app's package, then the string arguments.
     */
    private Parcel call(int code, String... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(3);
            data.writeString(context.getPackageName());
            for (String arg : args) {
                data.writeString(arg);
            }
            service.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }

    private Bundle callForBundle(int code, String... args) throws RemoteException {
        Parcel reply = call(code, args);
        try {
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
        }
    }
}

package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Plain stand-in for Google Play's in-app billing service, which can't run here: a Binder that
 * answers getBuyIntent (3), getPurchases (4) and consumePurchase (5) as BillingHelper and IabHelper
 * write them, and keeps the owned purchases in memory. Its purchase screen answers unpaid, with a
 * cancel, unless a test's own call has set it paid. Under Robolectric the start and the tests
 * register it for the intent that both helpers bind, as a device with Play installed has it.
 */
public class InAppBillingService extends Binder {

    private final Context context;
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private boolean paid;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public synchronized boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Codes 1 and 2 fall to Binder, which returns false, whereas Play answers them.
        if (code < 3 || code > 5) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(IabHelper.DESCRIPTOR);
        // The API version is read but never checked, and the package name is not matched against
        // the caller, unlike Play.
        data.readInt();
        String packageName = data.readString();
        reply.writeNoException();
        if (code == 5) {
            String token = data.readString();
            // 8: the item is not owned
            reply.writeInt(owned.values().removeIf(p -> p.optString("purchaseToken").equals(token)) ? 0 : 8);
            return true;
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        if (code == 3) {
            Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending")
                    .putExtra("packageName", packageName)
                    .putExtra("sku", data.readString());
            // The item type is read and ignored.
            data.readString();
            screen.putExtra("developerPayload", data.readString());
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            ArrayList<String> purchases = new ArrayList<>();
            for (JSONObject purchase : owned.values()) {
                purchases.add(purchase.toString());
            }
            // Only the data list is sent, and no type or continuation token is read, whereas Play
            // also sends item and signature lists and pages with a token.
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        }
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    /**
     * The purchase screen that BUY_INTENT opens: what it answers to the buyer's activity.
     */
    public synchronized Instrumentation.ActivityResult answer(Intent screen) {
        if (!paid) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra("RESPONSE_CODE", 1));
        }
        String sku = screen.getStringExtra("sku");
        Map<String, Object> fields = new HashMap<>();
        fields.put("packageName", screen.getStringExtra("packageName"));
        fields.put("productId", sku);
        fields.put("developerPayload", screen.getStringExtra("developerPayload"));
        fields.put("purchaseTime", System.currentTimeMillis());
        fields.put("purchaseToken", UUID.randomUUID().toString());
        JSONObject purchase = new JSONObject(fields);
        owned.put(sku, purchase);
        // No INAPP_DATA_SIGNATURE is added, unlike Play.
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString()));
    }
}

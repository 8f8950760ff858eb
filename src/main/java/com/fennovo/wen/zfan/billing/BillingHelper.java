/*
 * Wraps the Play Store in-app billing service behind a hand-written Binder proxy, so an activity
 * can buy a product and get a success or failure callback. The constructor binds the service and
 * registers a lifecycle watcher that unbinds when the same activity is destroyed. billingService
 * arrives asynchronously through the connection, so buy fails until it is set. buy first consumes
 * every owned item, then launches the buy intent with request code 10. The owner must forward
 * onActivityResult to handleActivityResult, which consumes the new purchase and fires the stored
 * callback once.
 */
package com.fennovo.wen.zfan.billing;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; buy checks
     * it before any service call.
     */
    private BillingService billingService;
    /**
     * Set only after bindService and the lifecycle registration both succeed. If either throws, it
     * stays null and buy always reports failure.
     */
    private Activity activity;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = BillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };
    /**
     * Holds the callback of the pending buy. handleActivityResult clears it before invoking it, so
     * each purchase reports once.
     */
    private BillingCallback callback = null;

    public BillingHelper(Activity mActivity) {
        try {
            Intent serviceIntent = new Intent(
                    "com.android.vending.billing.InAppBillingService.BIND");
            // Pins the intent to the Play Store package, since Android rejects implicit intents
            // for bindService from API 21 on.
            serviceIntent.setPackage("com.android.vending");
            mActivity.bindService(serviceIntent, connection,
                    Context.BIND_AUTO_CREATE);
            mActivity
                    .getApplication()
                    .registerActivityLifecycleCallbacks(
                            new Application.ActivityLifecycleCallbacks() {

                                @Override
                                public void onActivityStopped(Activity activity) {
                                }

                                @Override
                                public void onActivityStarted(Activity activity) {
                                }

                                @Override
                                public void onActivitySaveInstanceState(
                                        Activity activity, Bundle outState) {
                                }

                                @Override
                                public void onActivityResumed(Activity activity) {
                                }

                                @Override
                                public void onActivityPaused(Activity activity) {
                                }

                                @Override
                                public void onActivityDestroyed(
                                        Activity destroyActivity) {
                                    // unbind once the owning activity is gone
                                    if (activity != null
                                            && activity == destroyActivity) {
                                        unbind();
                                    }
                                }

                                @Override
                                public void onActivityCreated(Activity activity,
                                                              Bundle savedInstanceState) {
                                }
                            });
            activity = mActivity;
        } catch (Throwable t) {
        }
    }

    /**
     * Requests a buy intent with API version 3 and type inapp, then starts it under request code
     * 10, the code handleActivityResult looks for. Any failure, such as a null bundle or a missing
     * BUY_INTENT, is caught and printed. It returns false in every case, so the return value of
     * buy does not show whether the flow started.
     */
    private boolean launchBuyIntent(String productId) {
        Bundle buyIntentBundle;
        try {
            buyIntentBundle = billingService.getBuyIntent(3,
                    activity.getPackageName(), productId, "inapp",
                    "developerPayload");
            PendingIntent pendingIntent = buyIntentBundle
                    .getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    10, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean buy(String productId, boolean bypass,
                       BillingCallback callback) {
        // With bypass set, the service is never touched: success is reported at once and true is
        // returned.
        if (bypass) {
            if (callback != null) {
                callback.onSuccess();
            }
            return true;
        }
        // Fails while the service is not yet connected, for example when buy is called right after
        // construction, before onServiceConnected.
        if (activity == null || billingService == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return false;
        }
        // Stored before launching so that handleActivityResult can reach it. If queryPurchases
        // returns null, consumeAll below does nothing.
        this.callback = callback;
        // consume any owned items before starting a new purchase
        consumeAll(queryPurchases());
        return launchBuyIntent(productId);
    }

    /**
     * Unbinds only while connected; the test keys on billingService, which onServiceDisconnected
     * clears.
     */
    private void unbind() {
        if (billingService != null) {
            activity.unbindService(connection);
        }
    }

    /**
     * Returns true as soon as the thread starts, not when the consume ends. The token comes from
     * the purchaseToken field of the JSON; a parse error leaves it null, and the consume call is
     * still sent.
     */
    private boolean consumePurchaseData(final String purchaseData) {
        if (purchaseData == null) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = null;
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    token = jo.getString("purchaseToken");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    billingService.consumePurchase(3,
                            activity.getPackageName(), token);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return true;
    }

    /**
     * A null list means the query failed and yields false; an empty list yields true with nothing
     * consumed. Each item gets its own thread, so the consumes run concurrently.
     */
    private boolean consumeAll(ArrayList<String> orderList) {
        if (orderList == null) {
            return false;
        }
        if ((orderList != null) && (orderList.size() > 0)) {
            for (int i = 0; i < orderList.size(); i++) {
                consumePurchaseData(orderList.get(i));
            }
        }
        return true;
    }

    /**
     * Returns the purchase JSON strings only when RESPONSE_CODE is 0; any other code, or a
     * RemoteException, gives null. The null continuation token asks for the list from its start.
     */
    private ArrayList<String> queryPurchases() {
        Bundle ownedItems;
        try {
            ownedItems = billingService.getPurchases(3,
                    activity.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != 0)
                return null;
            return ownedItems
                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Handles request code 10 only. A RESULT_OK result consumes the returned purchase, calls
     * onSuccess and returns true. Every other outcome falls through to onFailure and false:
     * another request code, a cancel, or an exception such as null data. The callback is cleared
     * before it runs, so it can never fire twice.
     */
    public boolean handleActivityResult(int requestCode, int resultCode,
                                        Intent data) {
        if (requestCode == 10) {
            try {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (resultCode == Activity.RESULT_OK) {
                    consumePurchaseData(purchaseData);
                    boolean isSucc = true;
                    if (this.callback != null) {
                        BillingCallback oldCallback = this.callback;
                        this.callback = null;
                        oldCallback.onSuccess();
                    }
                    return isSucc;
                }
            } catch (Throwable t) {
            }
        }
        if (this.callback != null) {
            BillingCallback oldCallback = this.callback;
            this.callback = null;
            oldCallback.onFailure();
        }
        return false;
    }

    public interface BillingCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Mirrors the Play billing AIDL interface. The Proxy transaction codes follow that interface's
     * method order: getBuyIntent is 3, getPurchases is 4 and consumePurchase is 5.
     */
    private interface BillingService extends IInterface {

        int consumePurchase(int apiVersion, String packageName,
                            String purchaseToken) throws RemoteException;

        Bundle getPurchases(int apiVersion, String packageName,
                            String purchaseType, String oldPurchaseToken)
                throws RemoteException;

        Bundle getBuyIntent(int apiVersion, String packageName,
                            String sku, String purchaseType, String developerPayload)
                throws RemoteException;

        public static abstract class Stub extends Binder implements BillingService {
            /**
             * Returns the object itself when the binder lives in this process and already
             * implements BillingService. Otherwise it returns a Proxy that marshals each call
             * across processes.
             */
            public static BillingService asInterface(android.os.IBinder obj) {
                if (obj == null) {
                    return null;
                }
                IInterface iin = obj
                        .queryLocalInterface("com.android.vending.billing.IInAppBillingService");
                if ((iin != null) && ((iin instanceof BillingService))) {
                    return (BillingService) iin;
                }
                return new Proxy(obj);
            }

            private static class Proxy implements BillingService {
                private IBinder mRemote;

                Proxy(IBinder remote) {
                    this.mRemote = remote;
                }

                @Override
                public IBinder asBinder() {
                    return this.mRemote;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName,
                                           String sku, String purchaseType, String developerPayload)
                        throws RemoteException {
                    // Parcels come from a shared pool and must be recycled, which the finally
                    // block does even when transact throws.
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    Bundle _result;
                    try {
                        // Arguments follow the interface token in the exact order the remote side
                        // reads them; changing the order corrupts the call.
                        _data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                        _data.writeInt(apiVersion);
                        _data.writeString(packageName);
                        _data.writeString(sku);
                        _data.writeString(purchaseType);
                        _data.writeString(developerPayload);
                        this.mRemote.transact(3, _data, _reply, 0);
                        // Rethrows any exception the service wrote, before the result is read.
                        _reply.readException();
                        // A leading int of 0 means the service returned no Bundle, so _result
                        // becomes null.
                        if (0 != _reply.readInt()) {
                            _result = Bundle.CREATOR.createFromParcel(_reply);
                        } else {
                            _result = null;
                        }
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName,
                                           String purchaseType, String oldPurchaseToken)
                        throws RemoteException {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    Bundle _result;
                    try {
                        _data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                        _data.writeInt(apiVersion);
                        _data.writeString(packageName);
                        _data.writeString(purchaseType);
                        _data.writeString(oldPurchaseToken);
                        // Same layout as getBuyIntent under transaction 4; a null oldPurchaseToken
                        // is written as a null string.
                        this.mRemote.transact(4, _data, _reply, 0);
                        _reply.readException();
                        if (0 != _reply.readInt()) {
                            _result = Bundle.CREATOR.createFromParcel(_reply);
                        } else {
                            _result = null;
                        }
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                }

                @Override
                public int consumePurchase(int apiVersion, String packageName,
                                           String purchaseToken) throws RemoteException {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                        _data.writeInt(apiVersion);
                        _data.writeString(packageName);
                        _data.writeString(purchaseToken);
                        this.mRemote.transact(5, _data, _reply, 0);
                        _reply.readException();
                        // consumePurchase replies with a bare response code and no Bundle flag;
                        // consumePurchaseData discards it.
                        int _result = _reply.readInt();
                        return _result;
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                }
            }
        }
    }
}

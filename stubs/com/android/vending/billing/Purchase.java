package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Stand-in for the Purchase of Google's in-app billing helper (see IabHelper): one owned item, read
 * from the purchase JSON that Google Play's billing service returns.
 */
public class Purchase implements Serializable {

    private final String sku;
    final String token;

    /**
     * Reads only productId and purchaseToken and throws if either is missing, whereas the sample
     * Purchase reads more fields, leniently.
     */
    Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        sku = json.getString("productId");
        token = json.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }
}

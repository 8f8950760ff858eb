package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Inventory of Google's in-app billing helper (see IabHelper): the owned purchases
 * by SKU. eu tells whether a SKU is owned, t gives its Purchase.
 */
public class Inventory {

    /**
     * Holds purchases only, whereas the sample Inventory also keeps SKU details.
     */
    private final Map<String, Purchase> purchases = new HashMap<>();

    void add(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean eu(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase t(String sku) {
        return purchases.get(sku);
    }
}

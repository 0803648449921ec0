// Stand-in for the in-app billing helper's inventory (the Play billing service cannot be had here):
// the purchases the store reports as owned, by SKU.
package com.draviria.remode.exception;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    /** The owned purchase of that SKU, or null. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}

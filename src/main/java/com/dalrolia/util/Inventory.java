package com.dalrolia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** Returns the purchase of the SKU, or null if it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}

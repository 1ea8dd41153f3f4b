/*
 * Maps each owned sku to its Purchase. addPurchase, callable only inside this package, keys by
 * getSku, so a second purchase with the same sku replaces the first.
 */
package com.torbera.miuithemecreator.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by sku, as the billing helper reports them.
 */
public class Inventory {
    Map<String, Purchase> purchases = new HashMap<>();

    /**
     * Null when the sku is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}

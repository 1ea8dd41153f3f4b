/*
 * Holds one item's sku and developer payload, set through the constructor and read through
 * getters. toString shows only the sku, so the payload stays out of printed text.
 */
package com.torbera.miuithemecreator.util;

/**
 * One bought item: its sku and the payload the purchase was made with.
 */
public class Purchase {
    String sku;
    String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}

package com.torbera.miuithemecreator.util;

/*
 * Stand-in for the store's in-app billing service. It answers as for a user who bought nothing:
 * setup succeeds, the inventory holds no purchase, and a purchase flow fails because there is no
 * store to pay in. Answers come on the main thread, after the call returns.
 */

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {
    /** Response code of a purchase flow that cannot reach a store. */
    static final int BILLING_UNAVAILABLE = 3;

    /** What the store holds for this user: nothing, unless a test adds a purchase. */
    private static final List<Purchase> storePurchases = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final SetupListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final InventoryListener listener) {
        final Inventory inventory = new Inventory();
        for (Purchase purchase : storePurchases) {
            inventory.addPurchase(purchase);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseListener listener, String developerPayload) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing unavailable."), null);
            }
        });
    }

    /** Nothing runs in the background here, so there is nothing to end. */
    public void endAsyncOperation() {
    }

    /**
     * No purchase flow starts an activity, so no result is ever this helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** For tests only (the app never calls it): the store now holds purchase for this user. */
    public static void addStorePurchase(Purchase purchase) {
        storePurchases.add(purchase);
    }

    /** For tests only: the store holds no purchase again. */
    public static void clearStorePurchases() {
        storePurchases.clear();
    }
}

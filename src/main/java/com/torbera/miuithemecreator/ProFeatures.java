/*
 * Tracks whether the pro upgrade is owned and acts on it. The constructor starts billing setup
 * asynchronously, and when setup succeeds the inventory query runs. Both the inventory and
 * purchase callbacks set adsRemoved and call updateAdsState. That copies the flag into
 * ThemeStorage.loaded, stores it in preferences and hides the banner. launchPurchaseFlow and every
 * error dialog run on the activity's UI thread.
 */
package com.torbera.miuithemecreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.torbera.miuithemecreator.util.BillingHelper;
import com.torbera.miuithemecreator.util.BillingResult;
import com.torbera.miuithemecreator.util.Inventory;
import com.torbera.miuithemecreator.util.Purchase;

public class ProFeatures {
    Activity activity;
    String publicKey = "YOUR_LICENSE_PUBLIC_KEY";
    BillingHelper billingHelper;
    /**
     * Stays false until an inventory query or purchase succeeds. A failed setup or query never
     * calls updateAdsState, so the stored preference is left as it was.
     */
    Boolean adsRemoved = false;

    public ProFeatures(Activity activity){
        this.activity = activity;

        Log.d("GatePuzzle", "Creating IAB helper.");
        billingHelper = new BillingHelper(this.activity, publicKey);

        billingHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d("GatePuzzle", "Starting setup.");
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d("GatePuzzle", "Setup finished.");

                if (!result.isSuccess()) {
                    // There was a problem setting up billing.
                    return;
                }

                // Quit if the helper is gone.
                if (billingHelper == null) return;

                // Setup done; query the owned items.
                Log.d("GatePuzzle", "Setup successful. Querying inventory.");
                billingHelper.queryInventoryAsync(inventoryListener);
            }
        });
    }

    /**
     * ThemeStorage.loaded is the shared copy other code reads, and Prefs is initialised on every
     * call before writing. A false value never makes the banner visible again; it only leaves the
     * banner as it is.
     */
    private void updateAdsState(){
        ThemeStorage.loaded = adsRemoved;
        Prefs.init(activity.getApplicationContext(), "miui_theme_creator", Context.MODE_PRIVATE);
        Prefs.putBoolean("AppData.isAdsDisabled", ThemeStorage.loaded);
        if(MainActivity.bannerAdView != null && ThemeStorage.loaded)
            MainActivity.bannerAdView.setVisibility(View.GONE);
    }

    /**
     * Runs on the UI thread. It first asks the helper to end any running async operation, ignoring
     * errors, then starts the purchase. If that throws, it puts a new ProFeatures into
     * MainActivity.proFeatures, whose setup begins asynchronously, and tries once more; a second
     * failure is only logged.
     */
    public void launchPurchaseFlow(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(billingHelper != null)
                        billingHelper.endAsyncOperation();
                }catch (Exception e){}
                try {
                    // Launch the purchase UI flow.
                    // Completion is reported to purchaseListener.
                    billingHelper.launchPurchaseFlow(activity, "com.torbera.miuithemecreator.getpro", 10111, purchaseListener, developerPayload);
                }catch (Exception e){
                    try {
                        MainActivity.proFeatures = new ProFeatures(activity);
                        billingHelper.launchPurchaseFlow(activity, "com.torbera.miuithemecreator.getpro", 10111, purchaseListener, developerPayload);
                    }catch (Exception e2){
                        Log.d("GatePuzzle", String.valueOf(e2.getMessage()));
                    }
                }
            }
        });
    }

    /**
     * Passed along with every purchase request; verifyPurchase reads the payload back from the
     * purchase.
     */
    String developerPayload = "ANY_PAYLOAD_STRING";

    /**
     * Field initialisers run before the constructor body, so this listener already exists when the
     * setup callback passes it to queryInventoryAsync.
     */
    BillingHelper.InventoryListener inventoryListener
            = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d("GatePuzzle", "Query inventory finished.");

            // Quit if the helper is gone.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d("GatePuzzle", "Query inventory was successful.");

            /*
             * Check for items we own; each purchase goes through
             * verifyPurchase().
             */

            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase("com.torbera.miuithemecreator.getpro");
            // Counts as owned only when the inventory holds a purchase with the pro SKU and
            // verifyPurchase accepts it.
            adsRemoved = (premiumPurchase != null && verifyPurchase(premiumPurchase));
            updateAdsState();
            Log.d("GatePuzzle", "User has " + (ThemeStorage.loaded ? "REMOVED ADS" : "NOT REMOVED ADS"));

            Log.d("GatePuzzle", "Initial inventory query finished; enabling main UI.");
        }
    };


    /**
     * A failure shows an error dialog, while a successful purchase of any other SKU changes
     * nothing.
     */
    BillingHelper.PurchaseListener purchaseListener
            = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d("GatePuzzle", "Purchase finished: " + result + ", purchase: " + purchase);

            // Quit if the helper is gone.
            if (billingHelper == null) return;

            if (result.isFailure()) {
                onPurchaseFailed(result);
                return;
            }

            if (!verifyPurchase(purchase)) {
                showError("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d("GatePuzzle", "Purchase successful.");

            if (purchase.getSku().equals("com.torbera.miuithemecreator.getpro")) {
                adsRemoved = true;
                updateAdsState();
            }
        }
    };

    boolean verifyPurchase(Purchase purchase) {
        // The payload is read but not checked.
        purchase.getDeveloperPayload();
        return true;
    }

    /**
     * Posted to the UI thread so billing callbacks can call it from any thread. The OK button has
     * no listener and just closes the dialog.
     */
    void showDialog(final String message){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder viewErrorDialog = new AlertDialog.Builder(activity);
                viewErrorDialog.setMessage(message);
                viewErrorDialog.setNeutralButton("OK", null);
                AlertDialog viewErrorPopup = viewErrorDialog.create();
                viewErrorPopup.show();
            }
        });
    }

    /**
     * Response codes not listed here add no detail after the "Error purchasing." prefix.
     */
    void showBillingError(BillingResult result){
        String errorText = "";
        switch(result.getResponse()){
            case -1010:
                errorText = "Invalid consumption attempt";
                break;
            case -1009:
                errorText = "Subscriptions not available";
                break;
            case -1008:
                errorText = "Unknown error";
                break;
            case -1007:
                errorText = "Missing token";
                break;
            case -1006:
                errorText = "Unknown purchase response";
                break;
            case -1005:
                errorText = "User cancelled";
                break;
            case -1004:
                errorText = "Send intent failed";
                break;
            case -1003:
                errorText = "Purchase signature verification failed";
                break;
            case -1002:
                errorText = "Bad response received";
                break;
            case -1001:
                errorText = "Remote exception during initialization";
                break;
            default:
                break;
        }
        showDialog("Error purchasing. " + errorText);
    }

    void showError(String message) {
        showDialog("Error: " + message);
    }

    void onPurchaseFailed(BillingResult result) {
        showBillingError(result);
    }
}

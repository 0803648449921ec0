// Stand-in for the in-app billing helper (IabHelper of the Play billing v3 sample), whose billing
// service cannot be had here. The stand-in store answers "unpaid": setup succeeds, the inventory
// holds no purchase, and every purchase flow fails. Only a test's own call to addOwnedPurchase puts
// a purchase in the inventory.
package com.draviria.remode.exception;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** What the stand-in store reports as owned; empty unless a test adds to it. */
    private static final List<Purchase> owned = new ArrayList<>();

    private boolean setupDone;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store reports this purchase as owned from now on. */
    public static void addOwnedPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    private void checkUsable(String operation) {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
        if (!setupDone) {
            throw new IllegalStateException("Illegal state for operation (" + operation + "): IAB helper is not set up.");
        }
    }

    public void startSetup(SetupListener listener) {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
        setupDone = true;
        if (listener != null) {
            listener.onSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    public void queryInventoryAsync(InventoryListener listener) {
        checkUsable("queryInventory");
        Inventory inventory = new Inventory();
        for (Purchase purchase : owned) {
            inventory.addPurchase(purchase);
        }
        if (listener != null) {
            listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        }
    }

    /** The stand-in store sells nothing: the flow ends at once with a failure. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String extraData) {
        checkUsable("launchPurchaseFlow");
        if (listener != null) {
            listener.onPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."), null);
        }
    }

    /** No purchase activity is ever started, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }
}

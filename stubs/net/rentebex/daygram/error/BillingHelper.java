// Stand-in for the app store's billing service: the store answers unpaid in every run. Nothing
// can be bought through it: a purchase flow ends with response 3 (billing unavailable) and no
// purchase, or with response 7 (item already owned) for a SKU the store's records already list.
// The store's purchase records are the in-memory set OWNED_SKUS, empty in every run of the app:
// nothing here or in the app adds to it, so only test code can make a SKU owned.
// The context and key handed to the constructor are ignored; callbacks run synchronously.
package net.rentebex.daygram.error;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {
    public static final Set<String> OWNED_SKUS = new HashSet<>();

    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, BillingInfo info);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public static class BillingException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private boolean setupDone;
    private boolean disposed;

    public BillingHelper(Context context, String key) {
    }

    public void startSetup(SetupListener listener) {
        checkNotDisposed();
        setupDone = true;
        if (listener != null) {
            listener.onSetupFinished(new BillingResult(RESPONSE_OK, "Setup successful."));
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnPurchaseFinishedListener listener) throws BillingException {
        checkReady();
        BillingResult result;
        BillingInfo info = null;
        if (OWNED_SKUS.contains(sku)) {
            result = new BillingResult(RESPONSE_ITEM_ALREADY_OWNED, "Item already owned.");
            info = new BillingInfo(sku);
        } else {
            result = new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing unavailable.");
        }
        if (listener != null) {
            listener.onPurchaseFinished(result, info);
        }
    }

    /** The stand-in never starts a store activity, so no activity result is ever its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void queryInventory(InventoryListener listener) throws BillingException {
        checkReady();
        Inventory inventory = new Inventory(OWNED_SKUS);
        if (listener != null) {
            listener.onQueryInventoryFinished(new BillingResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
        }
    }

    public void dispose() throws BillingException {
        disposed = true;
        setupDone = false;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("BillingHelper was disposed of.");
        }
    }

    private void checkReady() {
        checkNotDisposed();
        if (!setupDone) {
            throw new IllegalStateException("BillingHelper is not set up.");
        }
    }
}

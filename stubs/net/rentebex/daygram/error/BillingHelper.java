// Stand-in for the app store's billing service: the store answers unpaid in every run. Nothing
// can be bought through it: a purchase flow ends with response 3 (billing unavailable) and no
// purchase, or with response 7 (item already owned) for a SKU the store's records already list.
// The store's server-side purchase records are played by the SharedPreferences file
// "billing.purchases" (key = SKU, value true = owned), read afresh on every request. This class
// never writes that file; only test code does (the one allowed way to make a SKU owned).
// The key handed to the constructor is ignored; callbacks run synchronously.
package net.rentebex.daygram.error;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BillingHelper {
    public static final String PURCHASES_PREFS = "billing.purchases";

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

    private final Context context;
    private boolean setupDone;
    private boolean disposed;

    public BillingHelper(Context context, String key) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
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
        if (readOwnedSkus().contains(sku)) {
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
        Inventory inventory = new Inventory(readOwnedSkus());
        if (listener != null) {
            listener.onQueryInventoryFinished(new BillingResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
        }
    }

    public void dispose() throws BillingException {
        disposed = true;
        setupDone = false;
    }

    private Set<String> readOwnedSkus() {
        SharedPreferences record = context.getSharedPreferences(PURCHASES_PREFS, Context.MODE_PRIVATE);
        Set<String> owned = new HashSet<>();
        for (Map.Entry<String, ?> entry : record.getAll().entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                owned.add(entry.getKey());
            }
        }
        return owned;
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

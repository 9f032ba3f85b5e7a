// Stand-in for the app store's billing service: one purchase as the store reports it. The
// stand-in only hands these out for SKUs its purchase record already lists as owned.
package net.rentebex.daygram.error;

public class BillingInfo {
    private final String sku;

    public BillingInfo(String sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        return "BillingInfo(sku=" + sku + ")";
    }
}

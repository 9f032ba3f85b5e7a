// Stand-in for the app store's billing service: the owned SKUs as a snapshot of the store's
// purchase record taken when the inventory was queried.
package net.rentebex.daygram.error;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Inventory {
    private final Set<String> ownedSkus;

    Inventory(Set<String> ownedSkus) {
        this.ownedSkus = Collections.unmodifiableSet(new HashSet<>(ownedSkus));
    }

    public boolean hasPurchase(String sku) {
        return ownedSkus.contains(sku);
    }
}

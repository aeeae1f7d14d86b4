/*
 * Keeps the user's owned purchases in a map keyed by sku. addPurchase files each purchase under
 * its getSku(), and hasPurchase and getPurchase look purchases up by that same key.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned by the user, by sku, as found by BillingHelper.queryInventoryAsync. Only
 * purchases whose signature verified are in it.
 */
public class BillingInventory {

    Map<String, BillingPurchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /** null when sku is not owned. */
    public BillingPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(BillingPurchase purchase) {
        // A later purchase with the same sku replaces the earlier one, so each sku maps to exactly
        // one purchase.
        purchases.put(purchase.getSku(), purchase);
    }
}

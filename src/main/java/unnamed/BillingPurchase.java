/*
 * Wraps one purchase record. The constructor parses the purchase JSON once, keeps the raw text
 * alongside the type and signature passed in, and copies the sku and token out of it. Every getter
 * then returns a stored field without parsing again.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the purchase data JSON with its signature, and
 * the fields read from that JSON.
 */
public class BillingPurchase {

    String itemType;
    String sku;
    String token;
    String originalJson;
    String signature;

    public BillingPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        // The raw text is stored before parsing, so the copy kept is the exact string that was
        // passed in, untouched by JSONObject.
        this.originalJson = jsonPurchaseInfo;
        JSONObject json = new JSONObject(originalJson);
        // getString throws JSONException when "productId" is absent, so a record without a sku
        // never yields an object.
        this.sku = json.getString("productId");
        // optString gives an empty string rather than failing when "purchaseToken" is missing.
        this.token = json.optString("purchaseToken");
        this.signature = signature;
    }

    /** BillingHelper.ITEM_TYPE_INAPP or BillingHelper.ITEM_TYPE_SUBS. */
    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    /** The purchase data JSON exactly as the billing service sent it (what the signature covers). */
    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "BillingPurchase(type:" + itemType + "): " + originalJson;
    }
}

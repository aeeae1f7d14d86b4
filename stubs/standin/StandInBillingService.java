/*
 * Stand-in for Google Play's in-app billing v3 service: the service of the Play Store app (package
 * com.android.vending) that a billing client binds with the action
 * com.android.vending.billing.InAppBillingService.BIND. Robolectric has no Play Store.
 *
 * It answers unpaid: nothing is owned, and the purchase screen its buy intent leads to does not
 * complete a purchase (it answers "cancelled"). Only a test's own call, setPurchase, makes an item
 * owned; the purchase screen then hands that purchase back. It holds no signing key, so every
 * signature it hands out is empty and no purchase from it verifies against a public key.
 *
 * A test makes it reachable the way the app binds Play (Robolectric has no com.android.vending):
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *       StandInBillingService.bindIntent(), StandInBillingService.COMPONENT,
 *       new StandInBillingService(application));
 * The purchase screen is an intent sender; Robolectric records it on the activity that started it,
 * and the test gives that activity the screen's answer:
 *   ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
 *   shadowOf(activity).callOnActivityResult(request.requestCode,
 *       StandInBillingService.screenResultCode(), StandInBillingService.screenResult());
 */
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Purchases and the last buy request live in static fields that every instance shares, so they
 * last beyond one test until reset is called, whereas Play keeps purchases per signed-in account.
 */
public class StandInBillingService extends IInAppBillingService.Stub {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    public static final ComponentName COMPONENT = new ComponentName(PACKAGE, StandInBillingService.class.getName());

    /** Action of the intent behind the buy intent: Play's purchase screen. */
    public static final String ACTION_PURCHASE_SCREEN = "standin.billing.PURCHASE_SCREEN";

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Owned purchases by purchase token. */
    private static final Map<String, Owned> owned = new LinkedHashMap<>();
    private static long orders = 0;

    /** The last getBuyIntent call: package, sku, type, payload. */
    private static String[] lastBuy = null;

    private final Context context;

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** The intent the app binds with (action and package of Play's billing service). */
    public static Intent bindIntent() {
        Intent intent = new Intent(ACTION_BIND);
        intent.setPackage(PACKAGE);
        return intent;
    }

    /**
     * A test's own call: packageName now owns sku of type ("inapp" or "subs"), as if it had been
     * paid for. Returns the purchase data JSON (purchaseState 0, productId sku).
     */
    public static synchronized String setPurchase(String packageName, String type, String sku, String developerPayload) {
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "STANDIN." + (++orders));
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", developerPayload == null ? "" : developerPayload);
            json.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, new Owned(packageName, type, sku, json.toString()));
        return json.toString();
    }

    /** Forgets every purchase and the last buy request. */
    public static synchronized void reset() {
        owned.clear();
        lastBuy = null;
    }

    /**
     * The activity result the purchase screen of the last buy intent gives: RESULT_OK when the item
     * is owned (a test set it), else RESULT_CANCELED.
     */
    public static synchronized int screenResultCode() {
        return findLastBought() != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /**
     * The data the purchase screen of the last buy intent gives back: response code 0 with the
     * purchase data and its (empty) signature when the item is owned, else response code 1 (the
     * purchase was not completed).
     */
    public static synchronized Intent screenResult() {
        Intent data = new Intent();
        Owned purchase = findLastBought();
        if (purchase == null) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        } else {
            data.putExtra("RESPONSE_CODE", RESULT_OK);
            data.putExtra("INAPP_PURCHASE_DATA", purchase.json);
            data.putExtra("INAPP_DATA_SIGNATURE", "");
        }
        return data;
    }

    private static Owned findLastBought() {
        if (lastBuy == null) {
            return null;
        }
        for (Owned purchase : owned.values()) {
            if (purchase.packageName.equals(lastBuy[0]) && purchase.sku.equals(lastBuy[1]) && purchase.type.equals(lastBuy[2])) {
                return purchase;
            }
        }
        return null;
    }

    private static boolean knownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && knownType(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (apiVersion < 3) {
            bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return bundle;
        }
        // Any non-empty sku gets a buy intent here, even one already owned, whereas Play answers 4
        // (item unavailable) for an sku the app does not sell and 7 (item already owned) for an
        // owned one.
        if (!knownType(type) || sku == null || sku.isEmpty()) {
            bundle.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return bundle;
        }
        synchronized (StandInBillingService.class) {
            lastBuy = new String[]{packageName, sku, type, developerPayload};
        }
        Intent screen = new Intent(ACTION_PURCHASE_SCREEN);
        screen.setPackage(PACKAGE);
        screen.putExtra("packageName", packageName);
        screen.putExtra("productId", sku);
        screen.putExtra("type", type);
        screen.putExtra("developerPayload", developerPayload);
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        if (apiVersion < 3 || !knownType(type)) {
            bundle.putInt("RESPONSE_CODE", apiVersion < 3 ? RESULT_BILLING_UNAVAILABLE : RESULT_DEVELOPER_ERROR);
            return bundle;
        }
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (StandInBillingService.class) {
            for (Owned purchase : owned.values()) {
                if (purchase.packageName.equals(packageName) && purchase.type.equals(type)) {
                    skus.add(purchase.sku);
                    data.add(purchase.json);
                    signatures.add("");
                }
            }
        }
        // Every match comes back in one bundle and continuationToken is ignored, whereas Play
        // pages long purchase lists and adds INAPP_CONTINUATION_TOKEN while more remain.
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion < 3) {
            return RESULT_BILLING_UNAVAILABLE;
        }
        synchronized (StandInBillingService.class) {
            Owned purchase = purchaseToken == null ? null : owned.get(purchaseToken);
            if (purchase == null || !purchase.packageName.equals(packageName) || !purchase.type.equals("inapp")) {
                return RESULT_ITEM_NOT_OWNED;
            }
            owned.remove(purchaseToken);
            return RESULT_OK;
        }
    }

    private static class Owned {
        final String packageName;
        final String type;
        final String sku;
        final String json;

        Owned(String packageName, String type, String sku, String json) {
            this.packageName = packageName;
            this.type = type;
            this.sku = sku;
            this.json = json;
        }
    }
}

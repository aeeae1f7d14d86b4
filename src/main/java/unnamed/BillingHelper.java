/*
 * Wraps the billing service's binder interface in a small state machine. startSetup binds the
 * service, and onServiceConnected checks in-app and subscription support before it sets setupDone.
 * Each operation passes checkSetupDone; startAsync then claims the single asyncOperation slot and
 * endAsync frees it, releasing the binding if disposeWhenFinished was asked for in the meantime.
 * Inventory and consume call the service synchronously on the calling thread and post only their
 * result to the main handler. The purchase flow keeps the slot claimed until handleActivityResult
 * gets the purchase screen's result. Every purchase passes verifyPurchase against the stored key
 * before it is reported.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Client of Google Play's in-app billing service (API version 3), bound with the action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending.
 *
 * Use: startSetup, then one operation at a time (queryInventoryAsync, consumeAsync or
 * launchPurchaseFlow; a second one while the first runs throws IabInProgressException), and
 * dispose when done. Listeners are called on the main thread, after the call that started the
 * operation has returned. A purchase counts only if its signature verifies against the app's
 * public key.
 */
public class BillingHelper {

    /**
     * These item type strings go to the service as they are; consume accepts only ITEM_TYPE_INAPP.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // Response codes of the billing service (its v3 contract)
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_SERVICE_UNAVAILABLE = 2;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    public static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    public static final int RESPONSE_DEVELOPER_ERROR = 5;
    public static final int RESPONSE_ERROR = 6;
    public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    public static final int RESPONSE_ITEM_NOT_OWNED = 8;

    // Codes of this helper
    public static final int HELPER_REMOTE_ERROR = -101;
    public static final int HELPER_BAD_RESPONSE = -102;
    public static final int HELPER_VERIFICATION_FAILED = -103;
    public static final int HELPER_SEND_INTENT_FAILED = -104;
    public static final int HELPER_USER_CANCELLED = -105;
    public static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -106;
    public static final int HELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -107;
    public static final int HELPER_INVALID_CONSUMPTION = -108;
    public static final int HELPER_SERVICE_DISCONNECTED = -109;

    /**
     * Passed on every service call; setup fails unless the service supports in-app items at this
     * version.
     */
    static final int API_VERSION = 3;

    static final String SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String SERVICE_PACKAGE = "com.android.vending";

    // Keys of the service's bundles and of the purchase screen's result
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Set when the list of owned items continues on another page; queryPurchases keeps asking
     * until it comes back empty or absent.
     */
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, BillingInventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(BillingPurchase purchase, BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        /** purchase is null when nothing was bought. */
        void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }

    /**
     * Thrown when an operation is started (or dispose is called) while another one is running.
     */
    public static class IabInProgressException extends Exception {
        public IabInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final String publicKey;
    /**
     * Inventory and consume results are posted through this handler to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * When false, logDebug writes nothing; the unverified-purchase message in queryPurchases is
     * logged either way.
     */
    private boolean debugLogging = false;
    private String debugTag = "smartcall-x";

    /**
     * Set on connect and cleared on disconnect and by release. connectedService copies it into a
     * local before each call.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * setupDone gates every operation. Once disposed is set it is never cleared, so startSetup and
     * all operations throw IllegalStateException after that.
     */
    private boolean setupDone = false;
    private boolean disposed = false;
    /**
     * Filled during setup; queryInventory checks it before listing subscriptions, and
     * launchPurchaseFlow checks it before a subscription purchase.
     */
    private boolean subscriptionsSupported = false;

    /**
     * Names the running operation, or is null when idle; startAsync, endAsync and both dispose
     * methods read and change it under the object's lock.
     */
    private String asyncOperation = null;
    private boolean disposeAfterAsync = false;

    /**
     * Kept from launchPurchaseFlow until handleActivityResult. A non-null purchaseListener marks a
     * purchase screen that is still waiting for its result.
     */
    private int purchaseRequestCode;
    private String purchaseItemType;
    private OnPurchaseFinishedListener purchaseListener;

    /**
     * base64PublicKey is the app's licence key from the Play console (X.509, base64); purchases
     * are checked against it.
     */
    public BillingHelper(Context context, String base64PublicKey) {
        // The application context is kept, so the service binding is not tied to any single
        // activity.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLogging = enable;
        debugTag = tag;
    }

    /**
     * Binds the billing service and checks that it supports in-app items (and whether it supports
     * subscriptions). The listener gets the outcome.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        if (disposed) {
            throw new IllegalStateException("BillingHelper was disposed of.");
        }
        if (setupDone) {
            throw new IllegalStateException("BillingHelper is already set up.");
        }
        logDebug("Binding the billing service.");
        // The rest of setup runs asynchronously. The listener is called from onServiceConnected,
        // or directly below when binding fails.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // If the helper was disposed before the service connected, the connection is
                // ignored and the listener is never called.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    finishSetup(listener, new BillingResult(RESPONSE_BILLING_UNAVAILABLE,
                            "No billing service to bind on this device."));
                    return;
                }
                String packageName = context.getPackageName();
                try {
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != RESPONSE_OK) {
                        finishSetup(listener, new BillingResult(response, "The billing service does not support in-app items with API version 3."));
                        return;
                    }
                    // A failure here only turns subscriptions off; setup still succeeds for in-app
                    // items.
                    subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                            == RESPONSE_OK;
                    logDebug("Billing v3 supported, subscriptions " + (subscriptionsSupported ? "supported." : "not supported."));
                } catch (RemoteException e) {
                    finishSetup(listener, new BillingResult(HELPER_REMOTE_ERROR, "The billing service failed during setup."));
                    return;
                }
                // setupDone is set only on this success path, so after any failed setup every
                // operation throws.
                setupDone = true;
                finishSetup(listener, new BillingResult(RESPONSE_OK, "Billing is ready."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("The billing service went away.");
                // Only the binder is dropped and setupDone stays true, so later operations fail
                // through connectedService with HELPER_SERVICE_DISCONNECTED.
                service = null;
            }
        };

        Intent intent = new Intent(SERVICE_ACTION);
        // Recent Android versions require an explicit service intent; the package names the
        // billing app.
        intent.setPackage(SERVICE_PACKAGE);
        boolean bound;
        try {
            // A SecurityException, for example when the app may not bind this service, is treated
            // like a failed bind.
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            // Nulled so that release does not unbind a connection that was never bound. In this
            // case the listener runs before startSetup returns.
            serviceConnection = null;
            finishSetup(listener, new BillingResult(RESPONSE_BILLING_UNAVAILABLE,
                    "No billing service to bind on this device."));
        }
    }

    private void finishSetup(OnSetupFinishedListener listener, BillingResult result) {
        logDebug("Setup finished: " + result);
        if (listener != null) {
            listener.onSetupFinished(result);
        }
    }

    /**
     * Unbinds the billing service. Throws while an operation is running (use disposeWhenFinished
     * then).
     */
    public void dispose() throws IabInProgressException {
        // Only the check holds the lock; release runs outside it.
        synchronized (this) {
            if (asyncOperation != null) {
                throw new IabInProgressException("Still running: " + asyncOperation);
            }
        }
        release();
    }

    /** Disposes now, or as soon as the running operation has finished. */
    public synchronized void disposeWhenFinished() {
        if (asyncOperation == null) {
            release();
        } else {
            // endAsync sees the flag and releases once the running operation ends.
            disposeAfterAsync = true;
        }
    }

    /**
     * Sets disposed for good. Unbinding a connection that is not bound throws
     * IllegalArgumentException, which is only logged.
     */
    private void release() {
        logDebug("Releasing the billing service.");
        setupDone = false;
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                logDebug("The billing service was not bound: " + e.getMessage());
            }
        }
        disposed = true;
        service = null;
        serviceConnection = null;
        purchaseListener = null;
    }

    /**
     * Finds the purchases the user owns (in-app items, and subscriptions where supported).
     */
    public void queryInventoryAsync(final OnInventoryFinishedListener listener) throws IabInProgressException {
        // Both checks run before startAsync, so an IllegalStateException from checkSetupDone
        // leaves no operation claimed.
        checkSetupDone("queryInventory");
        startAsync("refresh inventory");
        BillingInventory inventory = null;
        BillingResult result;
        try {
            // Runs synchronously on the calling thread; only the result crosses to the main
            // thread.
            inventory = queryInventory();
            result = new BillingResult(RESPONSE_OK, "Owned items found.");
        } catch (ApiException e) {
            result = e.getError();
        }
        final BillingInventory inv = inventory;
        final BillingResult res = result;
        // The slot stays claimed until this runnable runs, so another operation started right
        // after this method returns still throws IabInProgressException.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                endAsync();
                // endAsync runs first. If disposeWhenFinished was asked for, endAsync releases and
                // sets disposed, and the listener is then skipped.
                if (!disposed && listener != null) {
                    listener.onQueryInventoryFinished(res, inv);
                }
            }
        });
    }

    private BillingInventory queryInventory() throws ApiException {
        BillingInventory inventory = new BillingInventory();
        queryPurchases(inventory, ITEM_TYPE_INAPP);
        if (subscriptionsSupported) {
            queryPurchases(inventory, ITEM_TYPE_SUBS);
        }
        return inventory;
    }

    private void queryPurchases(BillingInventory inventory, String itemType) throws ApiException {
        // Read once, so every page of this listing goes to the same binder.
        IInAppBillingService billing = connectedService();
        String continuationToken = null;
        // The first request sends a null token; each page's continuation token then feeds the next
        // request.
        do {
            Bundle owned;
            try {
                owned = billing.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            } catch (RemoteException e) {
                throw new ApiException(HELPER_REMOTE_ERROR, "The billing service failed while listing owned items.", e);
            }
            if (owned == null) {
                throw new ApiException(HELPER_BAD_RESPONSE, "The billing service gave no list of owned items.");
            }
            int response = getResponseCode(owned);
            if (response != RESPONSE_OK) {
                throw new ApiException(response, "The billing service refused to list owned items.");
            }
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signatures are paired by index, so a missing list or a size mismatch
            // rejects the whole page.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                throw new ApiException(HELPER_BAD_RESPONSE, "The list of owned items lacks data or signatures.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                String data = dataList.get(i);
                String signature = signatureList.get(i);
                // A purchase that fails verification is left out and logged rather than treated as
                // an error, and the rest of the inventory is still returned.
                if (verifyPurchase(publicKey, data, signature)) {
                    try {
                        inventory.addPurchase(new BillingPurchase(itemType, data, signature));
                    } catch (JSONException e) {
                        throw new ApiException(HELPER_BAD_RESPONSE, "The purchase data could not be read.", e);
                    }
                } else {
                    AppUtils.logError(debugTag, "Left out a purchase whose signature does not verify: " + data);
                }
            }
            // Both an absent token and an empty one end the loop.
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
    }

    /**
     * Consumes an owned in-app item, so that it can be bought again.
     */
    public void consumeAsync(final BillingPurchase purchase, final OnConsumeFinishedListener listener) throws IabInProgressException {
        checkSetupDone("consume");
        startAsync("consume");
        BillingResult result;
        try {
            // Runs synchronously on the calling thread, like queryInventory; only the result is
            // posted.
            consume(purchase);
            result = new BillingResult(RESPONSE_OK, "Consumed " + purchase.getSku());
        } catch (ApiException e) {
            result = e.getError();
        }
        final BillingResult res = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                endAsync();
                if (!disposed && listener != null) {
                    listener.onConsumeFinished(purchase, res);
                }
            }
        });
    }

    private void consume(BillingPurchase purchase) throws ApiException {
        // These checks run before any service call: a null purchase, a subscription or a missing
        // token each give HELPER_INVALID_CONSUMPTION.
        if (purchase == null) {
            throw new ApiException(HELPER_INVALID_CONSUMPTION, "There is no purchase to consume.");
        }
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            throw new ApiException(HELPER_INVALID_CONSUMPTION, "Only in-app items can be consumed, not " + purchase.getItemType());
        }
        if (TextUtils.isEmpty(purchase.getToken())) {
            throw new ApiException(HELPER_INVALID_CONSUMPTION, "The purchase of " + purchase.getSku() + " has no token.");
        }
        int response;
        try {
            response = connectedService().consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
        } catch (RemoteException e) {
            throw new ApiException(HELPER_REMOTE_ERROR, "The billing service failed while consuming " + purchase.getSku(), e);
        }
        if (response != RESPONSE_OK) {
            throw new ApiException(response, "The billing service refused to consume " + purchase.getSku());
        }
    }

    /**
     * Opens the billing service's purchase screen for sku (itemType ITEM_TYPE_INAPP for a one-time
     * purchase, ITEM_TYPE_SUBS for a subscription), with developerPayload stored in the purchase.
     * The activity must pass its onActivityResult to handleActivityResult; the listener then gets
     * the outcome and, on success, the purchase (its data JSON and signature).
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnPurchaseFinishedListener listener, String developerPayload) throws IabInProgressException {
        checkSetupDone("launchPurchaseFlow");
        startAsync("launchPurchaseFlow");

        // This check comes after startAsync, so every early exit here calls endAsync before
        // reporting. In that case the listener runs synchronously, before the method returns.
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            endAsync();
            deliverPurchase(listener, new BillingResult(HELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "The billing service does not offer subscriptions."), null);
            return;
        }
        try {
            logDebug("Asking for the purchase screen of " + sku + " (" + itemType + ")");
            Bundle buyIntentBundle = connectedService().getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, developerPayload);
            // A null bundle is treated like an unreadable answer and gives HELPER_BAD_RESPONSE.
            int response = buyIntentBundle == null ? HELPER_BAD_RESPONSE : getResponseCode(buyIntentBundle);
            if (response != RESPONSE_OK) {
                endAsync();
                deliverPurchase(listener, new BillingResult(response, "The billing service refused the purchase."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) {
                endAsync();
                deliverPurchase(listener, new BillingResult(HELPER_BAD_RESPONSE, "The billing service gave no purchase screen."), null);
                return;
            }
            // Stored before the screen starts, so handleActivityResult can match the request code
            // and build the purchase with this item type. The slot stays claimed until then.
            purchaseRequestCode = requestCode;
            purchaseItemType = itemType;
            purchaseListener = listener;
            // The screen gets an empty fill-in intent and no flags.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a late result for this request code is not taken as this flow's.
            purchaseListener = null;
            endAsync();
            deliverPurchase(listener, new BillingResult(HELPER_SEND_INTENT_FAILED, "The purchase screen could not be opened."), null);
        } catch (RemoteException e) {
            endAsync();
            deliverPurchase(listener, new BillingResult(HELPER_REMOTE_ERROR, "The billing service failed while starting the purchase."), null);
        } catch (ApiException e) {
            endAsync();
            deliverPurchase(listener, e.getError(), null);
        }
    }

    /**
     * Hands the purchase screen's result to the running purchase flow. Returns false when the
     * result is not the purchase flow's (other request code).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also returns false when no flow is waiting, so a stray result with the same code is
        // ignored.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // The slot is freed before the listener runs, so the listener can start another operation
        // from its callback.
        endAsync();

        if (data == null) {
            deliverPurchase(listener, new BillingResult(HELPER_BAD_RESPONSE, "The purchase screen gave back no data."), null);
            return true;
        }
        // Missing extras count as OK, just as getResponseCode treats an absent code.
        int response = data.getExtras() == null ? RESPONSE_OK : getResponseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || signature == null) {
                deliverPurchase(listener, new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE, "The purchase screen gave back no purchase data or signature."), null);
                return true;
            }
            BillingPurchase purchase;
            try {
                // Parsed before verification so a failed check can still name the sku; that
                // purchase is passed to the listener together with HELPER_VERIFICATION_FAILED.
                purchase = new BillingPurchase(purchaseItemType, purchaseData, signature);
            } catch (JSONException e) {
                deliverPurchase(listener, new BillingResult(HELPER_BAD_RESPONSE, "The purchase data could not be read."), null);
                return true;
            }
            if (!verifyPurchase(publicKey, purchaseData, signature)) {
                deliverPurchase(listener, new BillingResult(HELPER_VERIFICATION_FAILED,
                        "The signature of the purchase of " + purchase.getSku() + " does not verify."), purchase);
                return true;
            }
            deliverPurchase(listener, new BillingResult(RESPONSE_OK, "Purchased."), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            deliverPurchase(listener, new BillingResult(response, "The purchase failed."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            deliverPurchase(listener, new BillingResult(HELPER_USER_CANCELLED, "Purchase was not completed."), null);
        } else {
            deliverPurchase(listener, new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE, "The purchase screen gave an unknown answer."), null);
        }
        return true;
    }

    private void deliverPurchase(OnPurchaseFinishedListener listener, BillingResult result, BillingPurchase purchase) {
        logDebug("Purchase finished: " + result);
        if (listener != null) {
            listener.onPurchaseFinished(result, purchase);
        }
    }

    private void checkSetupDone(String operation) {
        if (disposed) {
            throw new IllegalStateException("BillingHelper was disposed of; can't " + operation + ".");
        }
        if (!setupDone) {
            throw new IllegalStateException("BillingHelper is not set up; can't " + operation + ".");
        }
    }

    private IInAppBillingService connectedService() throws ApiException {
        // Copying the field into a local means one read decides both the null check and the
        // returned binder, even if onServiceDisconnected clears it meanwhile.
        IInAppBillingService billing = service;
        if (billing == null) {
            throw new ApiException(HELPER_SERVICE_DISCONNECTED, "The billing service is not connected.");
        }
        return billing;
    }

    /**
     * Synchronized, so two threads cannot both find the slot empty and claim it.
     */
    private synchronized void startAsync(String operation) throws IabInProgressException {
        if (asyncOperation != null) {
            throw new IabInProgressException("Can't " + operation + " while running: " + asyncOperation);
        }
        asyncOperation = operation;
        logDebug("Running: " + operation);
    }

    private synchronized void endAsync() {
        logDebug("Done: " + asyncOperation);
        asyncOperation = null;
        // A deferred dispose runs here, under the lock, whether the operation succeeded or failed.
        if (disposeAfterAsync) {
            disposeAfterAsync = false;
            release();
        }
    }

    /** The response code in a bundle of the billing service; an absent code means OK. */
    static int getResponseCode(Bundle bundle) {
        // The service may store the code as an Integer or a Long. For example, Long 7 becomes int
        // 7; any other type gives HELPER_BAD_RESPONSE.
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) {
            return RESPONSE_OK;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        }
        return HELPER_BAD_RESPONSE;
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of data under the X.509 public key
     * base64PublicKey. Without a key nothing verifies.
     */
    static boolean verifyPurchase(String base64PublicKey, String data, String signature) {
        // An empty key, data or signature returns false before any key is decoded.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /** A readable name of a response code, with the code. */
    static String describeResponse(int code) {
        String name;
        switch (code) {
            case RESPONSE_OK: name = "ok"; break;
            case RESPONSE_USER_CANCELED: name = "cancelled by the user"; break;
            case RESPONSE_SERVICE_UNAVAILABLE: name = "network down"; break;
            case RESPONSE_BILLING_UNAVAILABLE: name = "billing unavailable"; break;
            case RESPONSE_ITEM_UNAVAILABLE: name = "item not for sale"; break;
            case RESPONSE_DEVELOPER_ERROR: name = "invalid request"; break;
            case RESPONSE_ERROR: name = "billing service error"; break;
            case RESPONSE_ITEM_ALREADY_OWNED: name = "item already owned"; break;
            case RESPONSE_ITEM_NOT_OWNED: name = "item not owned"; break;
            case HELPER_REMOTE_ERROR: name = "billing service call failed"; break;
            case HELPER_BAD_RESPONSE: name = "unreadable answer"; break;
            case HELPER_VERIFICATION_FAILED: name = "signature does not verify"; break;
            case HELPER_SEND_INTENT_FAILED: name = "purchase screen not opened"; break;
            case HELPER_USER_CANCELLED: name = "purchase not completed"; break;
            case HELPER_UNKNOWN_PURCHASE_RESPONSE: name = "unknown purchase answer"; break;
            case HELPER_SUBSCRIPTIONS_NOT_AVAILABLE: name = "no subscriptions"; break;
            case HELPER_INVALID_CONSUMPTION: name = "can't consume"; break;
            case HELPER_SERVICE_DISCONNECTED: name = "billing service not connected"; break;
            default: name = "unknown"; break;
        }
        // For example, -105 gives "purchase not completed (-105)", and an unlisted code such as 42
        // gives "unknown (42)".
        return name + " (" + code + ")";
    }

    private void logDebug(String message) {
        if (debugLogging) {
            AppUtils.logError(debugTag, message);
        }
    }
}

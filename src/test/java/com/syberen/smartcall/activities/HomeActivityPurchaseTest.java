/*
 * Robolectric tests of buying from the web shop. buyInTheShop signs in and, if asked, registers a
 * paid purchase with StandInBillingService. It then opens the shop page from the home menu, calls
 * the page's JavaScript bridge as the page's script would, and hands home the billing screen's
 * result. assertNothingKeptOrSent then checks that a failed or unverified purchase left no stored
 * data, no server purchase and no activation.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syberen.smartcall.Accounts;
import com.syberen.smartcall.AppTest;
import com.syberen.smartcall.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import standin.SmartXServer;
import standin.StandInBillingService;
import unnamed.ActivationPrefs;
import unnamed.AppPreferences;
import unnamed.PreferenceFacade;

/** The web shop, opened from the home screen, buys through Play billing under its page. */
public class HomeActivityPurchaseTest extends AppTest {

    private static final String NUMBER = "+628123456789";

    /**
     * Depth-first search for the first WebView under the view, or null if there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Opens the shop from the menu and presses the page's button that buys sku (paid or not through
     * the billing stand-in); the purchase screen answers.
     */
    private void buyInTheShop(String sku, boolean paid) throws Exception {
        Accounts.registerBilling(app);
        Accounts.signIn(app, NUMBER);
        if (paid) {
            // The purchase is recorded under the signed-in user's id, the same id the page passes
            // to buy below.
            StandInBillingService.setPurchase(app.getPackageName(), "inapp", sku, ActivationPrefs.getUserId());
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.home_menu_shop);
        // The shop is opened for a result, so its intent is taken from the result-request queue
        // and launched.
        PurchaseInfoActivity shop = launch(shadowOf(home).getNextStartedActivityForResult().intent);
        WebView page = webView(shop.getWindow().getDecorView());
        assertEquals(SmartXServer.url() + "web/shop", shadowOf(page).getLastLoadedUrl());

        // The bridge is the object registered for the page's script under this name.
        Object bridge = shadowOf(page).getJavascriptInterface("smartcallx");
        Method buy = bridge.getClass().getMethod("buy", String.class, String.class);
        // The bridge's class need not be public, so the method is made accessible before the
        // reflective call.
        buy.setAccessible(true);
        buy.invoke(bridge, sku, ActivationPrefs.getUserId());
        assertTrue(shop.isFinishing());

        // Buying makes home start the billing screen through an IntentSender; that request's code
        // routes the billing result back to home.
        ShadowActivity.IntentSenderRequest screen = shadowOf(home).getLastIntentSenderRequest();
        shadowOf(home).callOnActivityResult(screen.requestCode, StandInBillingService.screenResultCode(),
                StandInBillingService.screenResult());
    }

    private void assertNothingKeptOrSent() {
        assertEquals("", AppPreferences.getInstance(app).getString("data_" + Accounts.SKU, ""));
        assertTrue(SmartXServer.purchases(NUMBER).isEmpty());
        assertEquals(0, PreferenceFacade.getInt("isActivated", 0));
    }

    @Test
    public void anUnpaidPurchaseEndsInTheFailureMessageAndNothingIsActivated() throws Exception {
        buyInTheShop(Accounts.SKU, false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase was not completed."));
        // A pause lets any background storing or sending run before the checks that nothing
        // happened.
        waitFor(() -> false, 300);
        assertNothingKeptOrSent();
    }

    @Test
    public void aPaidPurchaseWhoseSignatureDoesNotVerifyIsNeitherKeptNorSent() throws Exception {
        buyInTheShop(Accounts.SKU, true);
        // Here the purchase is paid but its signature fails verification, so it is refused the
        // same way an unpaid one is.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The signature of the purchase of " + Accounts.SKU + " does not verify."));
        waitFor(() -> false, 300);
        assertNothingKeptOrSent();
    }
}

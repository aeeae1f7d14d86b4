/*
 * Starts the purchase info screen for a result, the way a caller would. It then checks that the
 * screen shows the given title and loads the given URL in its WebView, and that the next button
 * finishes with RESULT_OK and returns the starting SKU under param_sku.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.syberen.smartcall.AppTest;
import com.syberen.smartcall.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.SmartXServer;

public class PurchaseInfoActivityTest extends AppTest {

    @Test
    public void thePageOfTheItemIsShownAndNextReturnsItsSku() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseInfoActivity.start(caller, SmartXServer.url() + "web/faq", "FAQ", 5, "com.syberen.smartcall.credit");
        // start goes through the caller, so the screen is built from the intent recorded on the
        // caller's shadow.
        PurchaseInfoActivity page = launch(shadowOf(caller).getNextStartedActivityForResult().intent);

        assertEquals("FAQ", page.getSupportActionBar().getTitle());
        WebView web = page.findViewById(R.id.general_webview_main_view);
        assertEquals(SmartXServer.url() + "web/faq", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.next_button).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("com.syberen.smartcall.credit", shadowOf(page).getResultIntent().getStringExtra("param_sku"));
    }
}

/*
 * Checks both ways the purchase success screen shows content. With a URL it loads that page in its
 * WebView, and the next button finishes with RESULT_OK. With an empty URL it shows the default
 * text in the info view instead.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.syberen.smartcall.AppTest;
import com.syberen.smartcall.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.SmartXServer;

public class PurchaseSuccessPageActivityTest extends AppTest {

    /**
     * Starts the screen from a throwaway caller activity, then builds it from the intent start
     * recorded for a result. Each test therefore sees the screen exactly as start configures it.
     */
    private PurchaseSuccessPageActivity open(String url, String defaultContent) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseSuccessPageActivity.start(caller, url, defaultContent, "Done", 6);
        return launch(shadowOf(caller).getNextStartedActivityForResult().intent);
    }

    @Test
    public void theSuccessPageIsShownAndNextReturnsOk() throws Exception {
        PurchaseSuccessPageActivity page = open(SmartXServer.url() + "web/success", "");
        WebView web = page.findViewById(R.id.general_webview_main_view);
        assertEquals(SmartXServer.url() + "web/success", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.next_button).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void withoutAPageTheDefaultTextIsShown() throws Exception {
        // An empty URL is what makes the screen fall back to the default text, which must be
        // visible and unchanged.
        PurchaseSuccessPageActivity page = open("", "Your number is active.");
        TextView info = page.findViewById(R.id.general_webview_info_view);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("Your number is active.", info.getText().toString());
    }
}

/*
 * Drives the app's web screens under Robolectric, standing between the fragment's WebView and the
 * test server. open() launches the activity whose start intent was queued, then reads the URL and
 * headers the fragment passed to its WebView and hands them to load(). load() fetches the page,
 * records it in the shadow history and fires the client's start and finish callbacks. follow()
 * lets the client's shouldOverrideUrlLoading decide whether a link loads in place, and link()
 * picks a link out of fetched HTML. page and web are set only by open(), so every test opens a
 * screen before it follows links, presses back or calls the client.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syberen.smartcall.R;
import com.syberen.smartcall.SignedInAppTest;
import com.syberen.smartcall.activities.AboutActivity;
import com.syberen.smartcall.activities.ContactUsActivity;
import com.syberen.smartcall.activities.MyAccountActivity;
import com.syberen.smartcall.activities.MyProfileActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.SmartXServer;

/**
 * The account's web pages. Robolectric's WebView loads nothing; the test plays its engine: it
 * fetches what the app asked for, with the headers the app gave, keeps the page history, and calls
 * the page client as a WebView does.
 */
@Config(shadows = WebViewFragmentTest.WebViewWithHistory.class)
public class WebViewFragmentTest extends SignedInAppTest {

    /** Robolectric's WebView keeps a history but can't tell how far it reaches; a WebView can. */
    @Implements(WebView.class)
    public static class WebViewWithHistory extends ShadowWebView {
        /**
         * Reads the recorded history so the fragment's back handling sees the real reach: with
         * three pages and the current index at 2, steps -1 gives index 1 and true, while steps 1
         * gives index 3 and false.
         */
        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            WebBackForwardList history = copyBackForwardList();
            int index = history.getCurrentIndex() + steps;
            return index >= 0 && index < history.getSize();
        }
    }

    /**
     * Replaced on every open(); load(), follow() and the assertions all act on the screen opened
     * last.
     */
    private Activity page;
    private WebView web;

    /** Opens the screen a start method asked for and returns the page its WebView loads. */
    private String open() throws Exception {
        page = launch(nextStarted());
        web = page.findViewById(R.id.general_webview_main_view);
        // The last loadUrl call the fragment made is what gets fetched, with the extra headers it
        // passed alongside.
        ShadowWebView shadow = (ShadowWebView) shadowOf(web);
        return load(shadow.getLastLoadedUrl(), shadow.getLastAdditionalHttpHeaders());
    }

    private String load(String url, Map<String, String> headers) throws Exception {
        // The headers are copied onto the request, so the server sees the Authorization value
        // exactly as the fragment sent it.
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            http.setRequestProperty(header.getKey(), header.getValue());
        }
        String body;
        // HttpURLConnection throws for an error status here, so a page the server refuses fails
        // the test before it reaches the history or the client.
        try (InputStream in = http.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        ((ShadowWebView) shadowOf(web)).pushEntryToHistory(url);
        WebViewClient client = ((ShadowWebView) shadowOf(web)).getWebViewClient();
        // Started, then finished, in the order a WebView reports them; a null favicon is passed as
        // none is loaded.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        return body;
    }

    /**
     * A tap on a link of the page: the client decides; a link it keeps is loaded in the page (its
     * page returned), else null.
     */
    private String follow(String url) throws Exception {
        // True means the client handled the link itself and the page stays; false means the page
        // loads it, with no extra headers, unlike the first load.
        boolean leaves = ((ShadowWebView) shadowOf(web)).getWebViewClient().shouldOverrideUrlLoading(web, url);
        return leaves ? null : load(url, Map.of());
    }

    private static String link(String page, String text) {
        // For a page holding <a href="/web/faq">Questions and answers</a>, the text "Questions and
        // answers" gives "/web/faq"; the text is quoted so the dot in "example.org" matches only a
        // dot, and only the first match counts.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"[^>]*>" + Pattern.quote(text) + "<").matcher(page);
        // The link text is the failure message, so a missing link is named in the report.
        assertTrue(text, m.find());
        return m.group(1);
    }

    @Test
    public void eachPageLoadsFromTheServerSignedInToTheAccount() throws Exception {
        String signedIn = "Signed in as " + SIM;
        AboutActivity.start(app);
        assertTrue(open().contains("<h1>About SmartCall</h1><p id=\"auth\">" + signedIn));
        assertEquals(SmartXServer.url() + "web/about", web.getUrl());
        // The fragment must send the current auth token as the Authorization header of the first
        // load.
        assertEquals(ActivationApi.getAuthToken(), ((ShadowWebView) shadowOf(web)).getLastAdditionalHttpHeaders().get("Authorization"));

        ContactUsActivity.start(app);
        assertTrue(open().contains("<h1>Contact us</h1><p id=\"auth\">" + signedIn));
        ContactUsActivity.start(app, "LoginVerifySMSActivity", "+62 811");
        assertTrue(open().contains("<span id=\"mdn\">+62 811</span>"));
        // The mdn argument is form-encoded into the query: "+62 811" becomes "%2B62+811", with +
        // as %2B and the space as +.
        assertEquals(SmartXServer.url() + "web/contactus?mdn=%2B62+811", web.getUrl());

        MyAccountActivity.start(app);
        assertTrue(open().contains("<h1>My account</h1><p id=\"auth\">" + signedIn));
        MyProfileActivity.start(app);
        assertTrue(open().contains("<h1>My profile</h1><p id=\"auth\">" + signedIn));
    }

    @Test
    public void aLinkToTheServerStaysInThePageAndALinkElsewhereLeaves() throws Exception {
        AboutActivity.start(app);
        String about = open();
        String faq = link(about, "Questions and answers");
        assertTrue(follow(faq).contains("<h1>FAQ</h1>"));
        // A server link stays in the WebView and starts no other activity.
        assertEquals(faq, web.getUrl());
        assertNull(nextStarted());

        // A link elsewhere is handed to another app through an ACTION_VIEW intent, while the
        // WebView keeps showing the FAQ page.
        assertNull(follow(link(about, "example.org")));
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://example.org/"), outside.getData());
        assertEquals(faq, web.getUrl());
    }

    @Test
    public void whatThePageCannotServeLeavesItShownAndTheAppRunning() throws Exception {
        ContactUsActivity.start(app);
        String contact = open();
        // The phone has no app for mail links.
        shadowOf(app).checkActivities(true);
        assertNull(follow(link(contact, "support@mail.example")));
        WebViewClient client = ((ShadowWebView) shadowOf(web)).getWebViewClient();
        // A finish for about:blank, as a WebView can report after a link it did not load, must not
        // hide the page.
        client.onPageFinished(web, "about:blank");
        assertEquals(View.VISIBLE, web.getVisibility());

        // A script of the page is not found.
        WebResourceRequest script = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(SmartXServer.url() + "web/page.js"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A failed subresource, not a main-frame load, must leave the page visible.
        client.onReceivedHttpError(web, script, new WebResourceResponse("text/javascript", "UTF-8", 404, "Not Found", Map.of(), null));
        assertEquals(View.VISIBLE, web.getVisibility());

        // The page is closed while a load still fails.
        FragmentManager pages = ((FragmentActivity) page).getSupportFragmentManager();
        // The test passes if the late error below throws nothing once the fragment is gone.
        pages.beginTransaction().remove(pages.findFragmentByTag(WebViewFragment.FRAGMENT_TAG)).commitNow();
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", SmartXServer.url() + "web/faq");
    }

    @Test
    public void backWalksThePageHistoryThenCloses() throws Exception {
        MyAccountActivity.start(app);
        String account = SmartXServer.url() + "web/myaccount";
        String profile = link(open(), "My profile");
        // History becomes myaccount, myprofile, myaccount, with the current index at 2.
        follow(link(follow(profile), "My account"));

        // Back moves to index 1, the profile page, and the home button then moves to index 0.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(profile, web.getUrl());
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertEquals(account, web.getUrl());
        assertFalse(page.isFinishing());
        // With no page left to go back to, back finishes the activity.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    /** What the home screen hears of a purchase. */
    public static class Payments {
        /**
         * EventBus's default thread mode delivers on the posting thread, so events are here as
         * soon as the post returns.
         */
        final List<PaymentEvent> heard = new ArrayList<>();

        @Subscribe
        public void on(PaymentEvent event) {
            heard.add(event);
        }
    }

    @Test
    public void theShopPageBuysThroughTheBridgeAndCloses() throws Exception {
        shadowOf(home(0)).clickMenuItem(R.id.home_menu_shop);
        String shop = open();
        // Captures the two quoted arguments of the page's smartcallx.buy call, which are passed to
        // the bridge unchanged.
        Matcher buy = Pattern.compile("smartcallx\\.buy\\('([^']+)', '([^']+)'\\)").matcher(shop);
        assertTrue(buy.find());
        Payments home = new Payments();
        EventBus.getDefault().register(home);
        // The page's script calls the bridge the fragment gave it.
        WebViewFragment.PaymentBridge bridge = (WebViewFragment.PaymentBridge) ((ShadowWebView) shadowOf(web)).getJavascriptInterface("smartcallx");
        bridge.buy(buy.group(1), buy.group(2));

        // get(0) throws if the bridge posted nothing, failing the test.
        PaymentEvent event = home.heard.get(0);
        assertEquals(PaymentEvent.PaymentEventType.START_GOOGLE_PAYMENT, event.getType());
        assertTrue(event.isOneTimePurchase);
        assertEquals(SmartXServer.ACTIVATION_SKU, event.productId);
        assertEquals(ActivationPrefs.getUserId(), event.payload);
        // A purchase closes the web screen.
        assertTrue(page.isFinishing());
    }
}

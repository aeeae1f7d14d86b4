/*
 * Displays a page given by URL in an embedded WebView, with a text view and a progress bar that
 * take turns covering it. onViewCreated reads the arguments, builds device and auth request
 * headers, clears cookies, installs the inner clients and the smartcallx script bridge, then loads
 * the page; with no URL it shows a message instead. BrowserWebViewClient keeps links to the
 * configured host inside the view and sends others to another app. Its pageLoaded flag lets a
 * main-frame error keep the error text up after the page finishes. PaymentBridge lets page scripts
 * start a purchase and close the activity.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.config.SmartXConstant;
import com.syberen.smartcall.core.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends BaseFragment {

    public static String FRAGMENT_TAG = "general_webview_fragment_tag";

    /**
     * Set in onCreateView and cleared in onDestroyView. Every helper checks these for null, so
     * callbacks that arrive after the view is gone change nothing.
     */
    private WebView webView;
    private TextView infoView;
    private ProgressBar progressBar;

    private View rootView;

    private boolean pendingProgress = false;

    /**
     * Text to show instead of a page when the url argument is empty.
     */
    private String defaultMessage = null;

    /**
     * Same as the three-argument form, with no default message.
     */
    public static WebViewFragment newInstance(int position, String url) {
        return newInstance(position, url, null);
    }

    /**
     * The values go into the arguments Bundle, which the framework keeps across recreation.
     * onViewCreated reads url and default_message back by these keys.
     */
    public static WebViewFragment newInstance(int position, String url, String defaultMessage) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putString("url", url);
        bundle.putString("default_message", defaultMessage);
        fragment.setArguments(bundle);
        return fragment;
    }

    public WebViewFragment() {
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.general_webview, container, false);
        webView = (WebView) rootView.findViewById(R.id.general_webview_main_view);
        infoView = (TextView) rootView.findViewById(R.id.general_webview_info_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.general_webview_progress_bar);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Page state: the page is shown, and the progress bar is reset and hidden along with the info
     * text.
     */
    private void showWebView() {
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }
        if (infoView != null) {
            infoView.setVisibility(View.GONE);
        }
    }

    /**
     * Message state. A null message returns before any view is touched, so a null from
     * getResourceText leaves the screen as it was.
     */
    private void showInfo(CharSequence message) {
        if (message == null) {
            return;
        }
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }
        if (infoView != null) {
            infoView.setText(message);
            infoView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Loading state: the page stays visible under a progress bar fixed at 50, because
     * TitleChromeClient ignores progress updates.
     */
    private void showProgress() {
        if (infoView != null) {
            infoView.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setProgress(50);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing url reads as the empty string and takes the message branch below.
        String url = AppUtils.getBundleString(getArguments(), "url", "");
        defaultMessage = AppUtils.getBundleString(getArguments(), "default_message", null);

        if (!TextUtils.isEmpty(url)) {
            // These headers are passed only to this loadUrl call, so they go with the first
            // request.
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", ActivationApi.getAuthToken());
            headers.put("x-meid", DebugFlags.getDeviceMeid(view.getContext()));
            headers.put("x-versionname", AppUtils.getVersionName(getContext()));
            headers.put("x-screensize", AppUtils.getDensityName(getContext()));
            headers.put("x-model", DebugFlags.getDeviceModel());
            headers.put("x-versioncode", AppUtils.getVersionCode(getContext()) + "");
            headers.put("x-lang", UiHelper.getLanguageCode(getContext()));
            String osVersion = "";
            // Every Java platform must support UTF-8, so this catch is not expected to run. If it
            // did, x-os would be sent empty.
            try {
                osVersion = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            headers.put("x-os", osVersion);
            // The clients and the bridge are set before loadUrl, so the first page's callbacks and
            // scripts already reach them.
            webView.setWebViewClient(new BrowserWebViewClient());
            webView.setWebChromeClient(new TitleChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            // Page scripts reach PaymentBridge as window.smartcallx. The bridge gets the
            // application context, which outlives this fragment.
            webView.addJavascriptInterface(new PaymentBridge(getActivity().getApplicationContext()), "smartcallx");
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            CookieManager cookieManager = CookieManager.getInstance();
            // removeAllCookies(ValueCallback) exists from API 21; older devices use the deprecated
            // removeAllCookie. The callback's result is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    public void handleResult(Boolean arg) {
                    }

                    @Override
                    public void onReceiveValue(Boolean value) {
                        handleResult(value);
                    }
                });
            } else {
                cookieManager.removeAllCookie();
            }
            webView.loadUrl(url, headers);
        } else {
            // With neither a url nor a default message, the generic not-available text is shown.
            if (TextUtils.isEmpty(defaultMessage)) {
                showInfo(getResourceText(R.string.info_not_available).toString());
            } else {
                showInfo(defaultMessage);
            }
        }
    }

    /**
     * getText needs an attached activity. When the fragment is detached this returns null, which
     * showInfo treats as a no-op.
     */
    private CharSequence getResourceText(int resourceId) {
        if (isAdded() && getActivity() != null) {
            return getText(resourceId);
        } else {
            return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Walks back from the current entry with i = -1, -2, ... while the WebView can move that far,
     * and jumps to the first entry whose URL is not about:blank. For history [A, about:blank, B]
     * with B current, i = -1 hits about:blank and is skipped, and i = -2 finds A and goes back two
     * steps. If no such entry exists, the hosting activity is finished. Always returns true, so
     * the back press counts as handled.
     */
    public boolean goBack() {
        String loadUrl = null;
        if (webView != null) {
            WebBackForwardList history = webView.copyBackForwardList();
            for (int i = -1; webView.canGoBackOrForward(i); i--) {
                if (!history.getItemAtIndex(history.getCurrentIndex() + i).getUrl().equals("about:blank")) {
                    loadUrl = history.getItemAtIndex(history.getCurrentIndex() + i).getUrl();
                    webView.goBackOrForward(i);
                    break;
                }
            }
        }
        if (loadUrl == null && getActivity() != null) {
            getActivity().finish();
        }
        return true;
    }

    /**
     * Only a back key on ACTION_DOWN is handled. Any other key or action returns false so the
     * caller can process it.
     */
    public boolean handleKey(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK: {
                    return goBack();
                }
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Dropping the view references here sends late WebView callbacks into the null checks
        // instead of a detached view.
        webView = null;
        infoView = null;
        progressBar = null;
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs after each page finishes. History is cleared only when the URL's query has clearhistory
     * and lacks nohistory. For example, "?clearhistory=1" clears it, "?clearhistory=1&nohistory=1"
     * does not, and a URL with no query leaves it alone.
     */
    private void clearHistoryIfNeeded(WebView webView, String fullUrl) {
        Uri parsed = Uri.parse(fullUrl);
        // An opaque URL such as about:blank has no query.
        Set<String> parameterNames = parsed.isHierarchical() ? parsed.getQueryParameterNames() : null;
        if (parameterNames != null && parameterNames.size() > 0) {
            if (!parameterNames.contains("nohistory")) {
                if (parameterNames.contains("clearhistory")) {
                    webView.clearHistory();
                }
            }
        }
    }

    class TitleChromeClient extends WebChromeClient {
        /**
         * Progress changes are ignored, so the bar shown by showProgress stays at 50 until the
         * page finishes or fails.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Titles containing "http", such as a bare URL, are not shown. The cast requires the
            // host activity to be a BaseActivity.
            if (!title.contains("http")) {
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).getSupportActionBar().setTitle(title);
                }
            }
        }
    }

    class BrowserWebViewClient extends WebViewClient {

        /**
         * Starts true and is set true again by each onPageStarted. A main-frame error sets it
         * false, so onPageFinished leaves the error text in place rather than showing the page.
         */
        boolean pageLoaded = true;

        /**
         * Returning false lets the WebView load the link itself, and true means it was handled
         * here. A URL without a host, such as a mailto: link, always goes to an outside app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host != null && isWebviewHost(host)) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles the link's scheme: the page stays as it is.
                }
                return true;
            }
        }

        private boolean isWebviewHost(String host) {
            String base = SmartXConstant.getInstance().getWebviewHost();
            if (base.startsWith(".")) {
                return host.endsWith(base) || host.equals(base.substring(1));
            }
            return host.equals(base) || host.endsWith("." + base);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoaded = true;
            showProgress();
        }

        /**
         * SSL errors are left to ActivationApi.handleSslError, which gets the activity, the
         * handler and the error.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            ActivationApi.handleSslError(getActivity(), handler, error);
        }

        /**
         * Older callback, which receives the full failing URL. Image and favicon URLs mark the
         * page as loaded; any other failure replaces the page with the generic error text.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (isResourceUrl(failingUrl)) {
                pageLoaded = true;
            } else {
                showInfo(getResourceText(R.string.something_wrong_for_webview));
                pageLoaded = false;
            }
        }

        @TargetApi(21)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only the path is tested, so a query string does not hide the extension. For
                // example, "/img/a.png?v=2" has the path "/img/a.png". A failing sub-resource
                // (script, style, request) of the page does not replace the page either.
                if (!request.isForMainFrame() || isResourceUrl(request.getUrl().getPath())) {
                    pageLoaded = true;
                } else {
                    showInfo(getResourceText(R.string.something_wrong_for_webview));
                    pageLoaded = false;
                }
            } else {
                showInfo(getResourceText(R.string.something_wrong_for_webview));
                pageLoaded = false;
            }
        }

        /**
         * Applies the same rule as onReceivedError to responses with an HTTP error status.
         */
        @TargetApi(21)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!request.isForMainFrame() || isResourceUrl(request.getUrl().getPath())) {
                    pageLoaded = true;
                } else {
                    showInfo(getResourceText(R.string.something_wrong_for_webview));
                    pageLoaded = false;
                }
            } else {
                showInfo(getResourceText(R.string.something_wrong_for_webview));
                pageLoaded = false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The history check runs on every finish, including failed loads. The page is revealed
            // only if no main-frame error occurred since onPageStarted.
            clearHistoryIfNeeded(view, url);
            if (pageLoaded) {
                showWebView();
            }
        }

        /**
         * Case-insensitive suffix test: "/img/Logo.PNG" and "/favicon.ico" match, but
         * "/index.html" does not.
         */
        private boolean isResourceUrl(String url) {
            return (url.toLowerCase().endsWith("favicon.ico")
                    || url.toLowerCase().endsWith(".gif")
                    || url.toLowerCase().endsWith(".png")
                    || url.toLowerCase().endsWith(".jpg")
                    || url.toLowerCase().endsWith(".jpeg")
            );
        }

    }

    class PaymentBridge {

        Context appContext;

        public PaymentBridge(Context context) {
            appContext = context;
        }

        @JavascriptInterface
        public void data(String data) {
            JSONObject object;
            try {
                object = new JSONObject(data);
                int statusCode = object.getInt("status_code");
                String message = object.getString("status_message");
            } catch (JSONException e) {

            }
        }

        /**
         * Posts a one-time START_GOOGLE_PAYMENT event on the default EventBus, carrying the
         * product id and the page's payload string. It then finishes the activity if the fragment
         * is still attached.
         */
        @JavascriptInterface
        public void buy(String productId, String data) {
            PaymentEvent event = new PaymentEvent(PaymentEvent.PaymentEventType.START_GOOGLE_PAYMENT);
            event.isOneTimePurchase = true;
            event.productId = productId;
            event.payload = data;
            EventBus.getDefault().post(event);
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        /**
         * Same as buy, but isOneTimePurchase is false, which marks a subscription.
         */
        @JavascriptInterface
        public void subscribe(String productId, String data) {
            PaymentEvent event = new PaymentEvent(PaymentEvent.PaymentEventType.START_GOOGLE_PAYMENT);
            event.isOneTimePurchase = false;
            event.productId = productId;
            event.payload = data;
            EventBus.getDefault().post(event);
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}

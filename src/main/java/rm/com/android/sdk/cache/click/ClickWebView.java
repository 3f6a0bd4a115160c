package rm.com.android.sdk.cache.click;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.net.URISyntaxException;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.util.DebugLog;
import rm.com.android.sdk.util.ErrorReport;

/**
 * 
 * Opens the url of a clicked ad within a web view.
 * 
 * 1. Check url, if it is http or https open in webview, else launch intent with uri
 * 2. Open url in the web view
 * 3. Stays inside of the webview until back is pressed with no page left to go back to
 * 
 *
 */
public class ClickWebView extends RelativeLayout {

    public interface CloseListener {
        public void onClose();
    }

    private WebView webView;
    private CloseListener closeListener = null;

    /*
     *   Error code on which the SSL handler cancels
     */
    private final int sentinelCode  = 1234;

    /**
     * FILL_PARENT and the zero-argument onReceivedError are deprecated APIs.
     */
    @SuppressWarnings("deprecation")
    public ClickWebView(final Activity activity, final String placementId, String url, final CloseListener listener,  final Rm.AdUnit adUnit) {
        super(activity);
        this.closeListener = listener;

        webView = new WebView(activity);
        webView.setScrollContainer(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);

        // Disable access to arbitrary local files by webpage
        webSettings.setAllowFileAccess(false);

        // Zoom out if the content width is greater than the width of the viewport
        webSettings.setLoadWithOverviewMode(true);

        // Handle large viewports
        webSettings.setUseWideViewPort(true);

        // setAllowContentAccess exists only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Prevent access to content providers
            webSettings.setAllowContentAccess(false);
        }

        // The file-URL access settings exist only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Prevent file scheme urls to read file content from other file scheme urls
            webSettings.setAllowFileAccessFromFileURLs(false);

            // Prevent file scheme urls have access to all file scheme urls
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Constructing webview
        webView.setWebViewClient(new WebViewClient() {

            // shouldOverrideUrlLoading is also applied here so a first load of a non-http url is
            // handed off too.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Now handle url
                if (shouldOverrideUrlLoading(view, url)) {
                    view.stopLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            // An HTTP error on the page itself closes the whole view; one on a sub-resource does
            // not.
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (!request.isForMainFrame()) return;
                closeView();
                new ErrorReport.ErrorReportBuilder(new Exception()).setAdUnit(adUnit).setLocation("ClickWebView onReceivedHttpError: " + errorResponse).setUrl(url).build().sendInBackground();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                return handleUrl(urlString, activity, placementId, adUnit);
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The default implementation above hands main-frame errors to the callback below.
                if (request.isForMainFrame()) return;
                closeView();
                new ErrorReport.ErrorReportBuilder(new Exception()).setLocation("onReceivedError: " + error).setUrl(view.getUrl()).build().sendInBackground();
            }

            @SuppressWarnings("deprecation") @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                closeView();
                new ErrorReport.ErrorReportBuilder(new Exception()).setLocation("onReceivedError: " + errorCode).setUrl(failingUrl).build().sendInBackground();
            }

            // Every SSL error cancels the load; the code is -1 for errors not listed.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                int errorCode = -1;
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        errorCode = SslError.SSL_UNTRUSTED;
                        handler.cancel();
                        break;
                    case SslError.SSL_EXPIRED:
                        errorCode = SslError.SSL_EXPIRED;
                        handler.cancel();
                        break;
                    case SslError.SSL_IDMISMATCH:
                        errorCode = SslError.SSL_IDMISMATCH;
                        handler.cancel();
                        break;
                    case SslError.SSL_NOTYETVALID:
                        errorCode = SslError.SSL_NOTYETVALID;
                        handler.cancel();
                        break;
                    case sentinelCode:
                        handler.cancel();
                        break;
                    default:
                        handler.cancel();
                        break;
                }
                new ErrorReport.ErrorReportBuilder(new Exception()).setLocation("onReceivedSslError:" + errorCode + " " + error).setUrl(view.getUrl()).build().sendInBackground();
            }
        });

        // Loading starts before the chrome client and layout are set.
        if (url != null && !url.equals("")) {
            webView.loadUrl(url);
        }

        webView.setWebChromeClient(new WebChromeClient() {
        });

        LayoutParams webViewParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        webView.setLayoutParams(webViewParams);

        webView.requestFocus();
        addView(webView);
    }

    /**
     * Handles the url.
     * Either lets the webview handle opening of the url or it fires up the market.
     * 
     * @param url The url that will be loaded to the webview.
     * @param activity The instance of the activity
     * @return True if the ClickWebView should handle the url, false if the webview should handle the url
     */
    private boolean handleUrl(String url, Activity activity, String placementId, Rm.AdUnit adUnit) {
        // Check the scheme of the url
        Uri uri = Uri.parse(url);
        // A url without scheme gives null, which the string switch throws on.
        String scheme = uri.getScheme();

        // Returning true stops the web view from loading the url.
        switch (scheme) {
            case "market":
                // market:// url
                return handleMarketScheme(uri, activity, placementId, adUnit);
            case "http":
            case "https":
                // Webview can handle these
                return false;
            case "intent":
                // intent:// url
                return handleIntentScheme(uri, activity, placementId, adUnit);
            default:
                // Custom scheme URL
                return handleCustomScheme(uri, activity, placementId, adUnit);
        }

    }

    // <editor-fold defaultstate="collapsed" desc="Handle different scheme urls and the logic behind launching something other than a webview">
    // Handle different scheme urls and the logic behind launching something other than a webview

    private boolean handleMarketScheme(Uri uri, Activity activity, String placementId, Rm.AdUnit adUnit) {
        // Always returns true, so the web view never loads a market url itself.
        boolean retval = false;
        try {
            // handleAppScheme answers false rather than throwing when no app takes the url
            if (!handleAppScheme(uri, activity, placementId, adUnit)) throw new ActivityNotFoundException();
            retval = true;
        } catch (ActivityNotFoundException ace) {
            DebugLog.logError("user doesnt have market installed");
            openStoreFallback(activity, uri.getHost(), uri.getQuery(), adUnit, placementId);
            retval = true;
        }
        return retval;
    }

    private boolean handleIntentScheme(Uri uri, Activity activity, String placementId,  Rm.AdUnit adUnit) {
        boolean retval = false;
        // Webview is null once the view was closed.
        if (webView == null) {
            // A closed view ignores further urls and lets the web view handle them.
            return false;
        }
        Intent intent = null;
        try {
            intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setLocation("handleIntentScheme").setUrl(uri.toString()).build().sendInBackground();
        }
        if (intent == null) {
            return false;
        }

        String scheme = intent.getScheme();
        String data = intent.getDataString();
        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
        String packageName = intent.getPackage();
        // Tries the intent's data url first, then the fallback url, then the package's store page.
        if (scheme != null && data != null) {
            Uri dataUri = Uri.parse(data);
            if (handleAppScheme(dataUri, activity, placementId, adUnit)) { // launched an external app
                retval = true;
            }
        }
        // fall back if no app
        if (!retval) {
            if (fallbackUrl != null) { // has fallback
                webView.loadUrl(fallbackUrl);
                notifyOpened(activity, placementId, adUnit);
                retval = true;
            } else if (packageName != null) { // market link
                // Reached only with a non-null package; data may still be null here.
                String query = data == null ? "" : Uri.parse(data).getQuery();
                openStoreFallback(activity, packageName, query, adUnit, placementId);
                retval = true;
            }
        }

        return retval;
    }

    /**
     * Returns true only when an activity started; the web view is then removed from its parent.
     */
    private boolean handleAppScheme(Uri uri, Activity activity, String placementId,  Rm.AdUnit adUnit) {
        boolean retval = false;
        try {
            // Webview is null once the view was closed.
            if (webView != null) {
                retval = launchViewIntent(uri, activity, placementId, adUnit); // Url launched so return true
                // Remove webView from its parent view once the url was launched
                if (retval) {
                    ViewParent p = webView.getParent();
                    if (p != null) {
                        ((ViewGroup) p).removeView(webView);
                    }
                }
            }
        } catch (ActivityNotFoundException ace) {
            DebugLog.logError("user doesnt have app installed");
            retval = false; // Url not launched so return false
        }
        return retval;
    }

    private boolean handleCustomScheme(Uri uri, Activity activity, String placementId, Rm.AdUnit adUnit) {
        boolean retval = false;
        try {
            // Webview is null once the view was closed.
            if (webView != null) {
                retval = launchViewIntent(uri, activity, placementId, adUnit); // Url launched so return true
                // Remove webView from its parent view once the url was launched
                if (retval) {
                    ViewParent p = webView.getParent();
                    if (p != null) {
                        ((ViewGroup) p).removeView(webView);
                    }
                }
            }
        } catch (ActivityNotFoundException e) {
            DebugLog.logError("user doesnt have app installed");
            retval = false; // Url not launched so return false
            new ErrorReport.ErrorReportBuilder(e).setAdUnit(adUnit).setLocation("handleCustomScheme").setUrl(uri.toString()).build().sendInBackground();

        }
        return retval;
    }

    private boolean launchViewIntent(Uri uri, Activity activity, String placementId, Rm.AdUnit adUnit) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        activity.startActivity(intent);
        notifyOpened(activity, placementId, adUnit);
        return true;
    }

    private void openStoreFallback(Activity activity, String host, String query, Rm.AdUnit adUnit, String placementId) {
        if (webView != null) {
            webView.loadUrl("http://play.google.com/store/apps/details?id=" + host + "&" + query);
            notifyOpened(activity, placementId, adUnit);
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Handle the back button">
    // Handle the back button

    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        DebugLog.logError("dispatchKeyEventPreIme(" + event + ")");
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // webView is null after closeView, so a key after closing throws here.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        closeView();
                    }
                    return true;
                default:
                    break;
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Removes the webview from it's parent and calls the close event listener.
     */
    private void closeView() {
        if (closeListener != null) { // User depends on the webview close event
            closeListener.onClose();
        }
        if (getParent() != null) { // Remove the view from parent if it still is present
            ((ViewGroup) getParent()).removeView(this);
        }
        // Try to release resources
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.freeMemory();
            // Pauses this web view only; pauseTimers would pause every web view in the process.
            webView.onPause();
            // Null marks the view closed for the url handlers.
            webView = null;
        }
    }

    // </editor-fold>

    /**
     * Called once the url was opened; currently does nothing.
     * @param activity Instance of the activity
     * @param placementId Ad's unique identifier
     */
    private void notifyOpened(Activity activity, String placementId, Rm.AdUnit adUnit) {
    }

}

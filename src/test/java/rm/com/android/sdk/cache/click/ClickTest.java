package rm.com.android.sdk.cache.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import rm.com.android.sdk.Rm;

@RunWith(RobolectricTestRunner.class)
public class ClickTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ClickWebView openInWebView(String url) {
        new ClickHandler(activity, "webview").openUrl(activity, url, "p", Rm.AdUnit.BANNER, "f1");
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ClickWebView) content.getChildAt(content.getChildCount() - 1);
    }

    private static WebView webView(ClickWebView view) {
        return (WebView) view.getChildAt(0);
    }

    private static boolean override(ClickWebView view, String url) {
        return shadowOf(webView(view)).getWebViewClient().shouldOverrideUrlLoading(webView(view), url);
    }

    @Test
    public void webviewOpensInAppAnythingElseInTheBrowser() {
        ClickWebView inApp = openInWebView("http://landing.test/page");
        assertEquals("http://landing.test/page", shadowOf(webView(inApp)).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        new ClickHandler(activity, null).openUrl(activity, "http://landing.test/other", "p", Rm.AdUnit.BANNER, "f1");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://landing.test/other", browser.getDataString());
    }

    @Test
    public void marketAndIntentUrlsFallBackWhenNoAppTakesThem() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ClickWebView view = openInWebView("http://landing.test/page");
        assertTrue(override(view, "http://landing.test/next") == false);

        assertTrue(override(view, "market://details?id=com.game&referrer=ad"));
        assertEquals("http://play.google.com/store/apps/details?id=details&id=com.game&referrer=ad",
                shadowOf(webView(view)).getLastLoadedUrl());

        assertTrue(override(view, "intent://scan/#Intent;scheme=zxing;package=com.scanner;"
                + "S.browser_fallback_url=http%3A%2F%2Flanding.test%2Ffallback;end"));
        assertEquals("http://landing.test/fallback", shadowOf(webView(view)).getLastLoadedUrl());

        assertTrue(override(view, "intent:#Intent;package=com.scanner;end"));
        assertEquals("http://play.google.com/store/apps/details?id=com.scanner&", shadowOf(webView(view)).getLastLoadedUrl());
    }

    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://landing.test/page"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void onlyAnErrorOfThePageItselfClosesTheViewAndOnlyOnce() {
        int[] closed = {0};
        ClickWebView view = new ClickWebView(activity, "p", "http://landing.test/page", () -> closed[0]++, Rm.AdUnit.BANNER);
        activity.setContentView(view);
        WebViewClient client = shadowOf(webView(view)).getWebViewClient();
        client.onReceivedHttpError(webView(view), request(false),
                new WebResourceResponse("image/png", "utf-8", 404, "Not Found", null, null));
        assertEquals(0, closed[0]);
        assertEquals(activity.findViewById(android.R.id.content), view.getParent());

        client.onReceivedError(webView(view), request(true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(1, closed[0]);
        assertNull(view.getParent());
    }
}

/*
 * Covers native ads in two forms. In the custom form the app gets an RMNativeAdObject carrying the
 * server's fields and reports impressions and clicks through it. In the standard form the SDK
 * returns a view that holds an MraidView. A third test caches a placement with no ad. Each test
 * caches through Rm, waits for the listener, then reads the cached ad or view.
 */
package rm.com.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import adserver.AdServerStub;
import rm.com.android.sdk.ads.mraid.MraidView;
import rm.com.android.sdk.ads.nativeAd.RMNativeAdObject;
import rm.com.android.sdk.ads.nativeAd.RMNativeViewStandard;

public class NativeTest extends SdkTestSupport {

    @Test
    public void customNativeCarriesTheServersFieldsAndReports() {
        Heard cache = new Heard();
        Rm.cacheNativeCustom("native-1", cache);
        await(() -> cache.has("received"));
        assertTrue(Rm.isNativeCustomLoaded("native-1"));
        // Caching a custom native does not make the same placement count as loaded for the
        // standard form.
        assertFalse(Rm.isNativeStandardLoaded("native-1"));

        Heard get = new Heard();
        RMNativeAdObject ad = Rm.getNativeCustom(activity, "native-1", get);
        assertEquals("Native title", ad.getTitle());
        assertEquals("Native description", ad.getDescription());
        assertEquals("Install", ad.getCallToAction());
        assertEquals("store", ad.getMarket());
        // A delta of 0 asks for exact equality of the two doubles.
        assertEquals(2.5, ad.getPrice(), 0);
        assertEquals(120, ad.getRatingUsers());
        assertEquals(4.5, ad.getRatingStars(), 0);
        assertTrue(ad.getMainImageUrl().endsWith("/assets/main.png"));

        ad.reportImpression(activity);
        // The displayed and clicked callbacks are recorded during the report calls, while the
        // matching server requests arrive later and are awaited.
        assertTrue(get.has("displayed"));
        await(() -> count("impression", "native-1") == 1);
        ad.reportClick(activity);
        assertTrue(get.has("clicked"));
        await(() -> count("click", "native-1") == 1);
    }

    @Test
    public void standardNativeShowsTheHtml() {
        Heard cache = new Heard();
        Rm.cacheNativeStandard("native-html", 320, 50, cache);
        await(() -> cache.has("received"));
        assertTrue(Rm.isNativeStandardLoaded("native-html"));
        for (AdServerStub.Request fetch : server.operations("fetch")) {
            // Each fetch for this placement must carry html as its native type in the route.
            if ("native-html".equals(fetch.route("placementId"))) assertEquals("html", fetch.route("nativeType"));
        }

        RMNativeViewStandard view = Rm.getNativeStandard(activity, "native-html", new Heard());
        assertTrue(view.getChildAt(0) instanceof MraidView);
        // A close command then a click: two releases queued before the first runs
        activity.setContentView(view);
        view.release();
        view.release();
        // The view empties only once the main looper runs the queued releases, so its child count
        // is awaited.
        await(() -> view.getChildCount() == 0);
    }

    @Test
    public void placementWithoutAdIsNotReceivedOnTheMainThread() {
        Heard cache = new Heard();
        Rm.cacheNativeCustom("native-none", cache);
        // Heard prefixes off-main callbacks with offMain:, so this prefix only matches a
        // not-received callback delivered on the main looper.
        await(() -> cache.hasPrefix("notReceived:"));
        // The failed cache leaves nothing loaded under that placement.
        assertFalse(Rm.isNativeCustomLoaded("native-none"));
    }
}

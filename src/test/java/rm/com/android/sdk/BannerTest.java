/*
 * Drives the banner flow end to end against the stub server, using the activity, server, Heard
 * listeners, await polling and request counts from SdkTestSupport. The tests cover display timing,
 * impression and click counting with the reload after a click, HTML banners, an empty placement,
 * and the skipping of a second load while one is in flight.
 */
package rm.com.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;

import rm.com.android.sdk.ads.banner.RMBannerView;
import rm.com.android.sdk.ads.mraid.MraidView;

public class BannerTest extends SdkTestSupport {

    @Test
    public void imageBannerIsShownCountedAndClicked() {
        Heard cache = new Heard();
        Rm.cacheBanner("banner-1", cache);
        // Polls until the cache listener has heard the arrival, since caching runs on its own
        // thread.
        await(() -> cache.has("received"));
        assertTrue(Rm.isBannerLoaded("banner-1"));

        Heard get = new Heard();
        RMBannerView banner = Rm.getBanner(activity, "banner-1", get);
        // Laid out first while its container is still hidden
        FrameLayout holder = new FrameLayout(activity);
        // Hidden container, so the test can show that display waits until the banner is actually
        // visible.
        holder.setVisibility(View.GONE);
        holder.addView(banner);
        activity.setContentView(holder);
        // Drains the main looper; with the container hidden, no displayed callback may have fired
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(get.has("displayed"));
        holder.setVisibility(View.VISIBLE);
        await(() -> get.has("displayed"));
        // Displaying the ad takes it out of the cache, so the placement no longer reads as loaded.
        assertFalse(Rm.isBannerLoaded("banner-1"));
        ImageView image = (ImageView) banner.getChildAt(0);
        assertTrue(image.getDrawable() != null);
        // Waits until exactly one impression has been recorded for the placement.
        await(() -> count("impression", "banner-1") == 1);

        image.performClick();
        assertTrue(get.has("clicked"));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The click opens the landing URL for this placement on the stub server.
        assertTrue(opened.getDataString().startsWith(server.baseUrl() + "/landing?placement=banner-1"));
        assertEquals(1, count("click", "banner-1"));
        // After a click the banner reloads itself
        await(() -> count("fetch", "banner-1") == 2 && banner.getChildCount() == 1);
    }

    @Test
    public void htmlBannerHoldsAnMraidView() {
        Heard cache = new Heard();
        Rm.cacheBanner("banner-html", cache);
        await(() -> cache.has("received"));

        // The no-refresh getter, used here only to inspect the banner's child view.
        RMBannerView banner = Rm.getBannerNoRefresh(activity, "banner-html", new Heard());
        assertTrue(banner.getChildAt(0) instanceof MraidView);
    }

    @Test
    public void placementWithoutAdIsNotReceived() {
        Heard cache = new Heard();
        Rm.cacheBanner("banner-none", cache);
        await(() -> cache.hasPrefix("notReceived:"));
        // The cache listener's first event carries the SDK's message for an empty response.
        assertEquals("notReceived:Server response was null", cache.events.get(0));
        assertFalse(Rm.isBannerLoaded("banner-none"));
    }

    @Test
    public void aPlacementStillLoadingIsNotLoadedTwice() throws Exception {
        Heard first = new Heard();
        Heard second = new Heard();
        Rm.cacheBanner("banner-twice", first);
        // Issued while the first load is still in flight, so it is skipped.
        Rm.cacheBanner("banner-twice", second);
        await(() -> first.has("received"));
        // Leaves time for a stray second fetch to reach the server before the count is read.
        Thread.sleep(300);
        assertEquals(1, count("fetch", "banner-twice"));
        // The skipped caller's listener never hears anything at all.
        assertTrue(second.events.isEmpty());
    }
}

/*
 * Drives interstitials from caching to closing for image, HTML and video creatives, and checks the
 * failure when nothing is cached. The static helpers are shared with other tests: show caches and
 * shows a placement and builds the RmInterstitial activity from the intent it started, while
 * content and closeButton find the ad view and its close control. Views are checked by type,
 * bitmap size and layout rule. Server effects are checked by counting the requests the server
 * recorded, which arrive asynchronously and so are awaited.
 */
package rm.com.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import adserver.AdServerStub;
import rm.com.android.sdk.ads.fullscreen.InterstitialView;
import rm.com.android.sdk.ads.fullscreen.VideoAdView;
import rm.com.android.sdk.ads.mraid.MraidView;

public class InterstitialTest extends SdkTestSupport {

    /** Caches and shows an interstitial; returns the RmInterstitial activity it started. */
    public static RmInterstitial show(android.app.Activity host, String placementId, Heard show) {
        Heard cache = new Heard();
        Rm.cacheInterstitial(placementId, cache);
        await(() -> cache.has("received"));
        assertTrue(Rm.isInterstitialLoaded(placementId));
        Rm.showInterstitial(host, placementId, show);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(RmInterstitial.class.getName(), started.getComponent().getClassName());
        // Robolectric records the started intent instead of launching the activity, so the
        // activity is built from that intent here and taken through its setup lifecycle.
        ActivityController<RmInterstitial> controller = Robolectric.buildActivity(RmInterstitial.class, started);
        return controller.setup().get();
    }

    /** The child laid out in the top right corner: the close button. */
    public static View closeButton(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Each child is cast to RelativeLayout params, so a child laid out with another params
            // type makes this call throw.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
            // getRule returns 0 for a rule that is not set, so any nonzero value means the image
            // is pinned to the parent's right edge.
            if (child instanceof ImageView && params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0) return child;
        }
        throw new AssertionError("no close button");
    }

    public static ViewGroup content(android.app.Activity activity) {
        // Takes the first child of the activity's content frame, which these tests treat as the ad
        // view the activity set as its content.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void imageInterstitialIsShownCountedAndClosed() {
        Heard show = new Heard();
        RmInterstitial interstitial = show(activity, "inter-1", show);
        await(() -> show.has("displayed"));
        InterstitialView view = (InterstitialView) content(interstitial);
        // The stand-in's images are 32x32; a made-up bitmap for a file never downloaded is not.
        for (View image : new View[] {view.getChildAt(0), closeButton(view)}) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
            assertEquals(32, bitmap.getWidth());
            assertEquals(32, bitmap.getHeight());
        }
        // The impression is sent after display and reaches the server later, so it is awaited
        // rather than checked at once.
        await(() -> count("impression", "inter-1") == 1);

        closeButton(view).performClick();
        // Dismissal and finishing are asserted with no wait, so both happen within the click
        // itself.
        assertTrue(show.has("dismissed"));
        assertTrue(interstitial.isFinishing());
    }

    @Test
    public void htmlInterstitialHoldsAnMraidViewAndACloseButton() {
        Heard show = new Heard();
        RmInterstitial interstitial = show(activity, "inter-html", show);
        InterstitialView view = (InterstitialView) content(interstitial);
        // An HTML creative puts an MraidView where the image creative puts its image, as the first
        // child.
        assertTrue(view.getChildAt(0) instanceof MraidView);
        closeButton(view).performClick();
        assertTrue(show.has("dismissed"));
    }

    @Test
    public void videoInterstitialPlaysShowsTheEndCardAndCloses() {
        Heard show = new Heard();
        RmInterstitial interstitial = show(activity, "inter-video", show);
        VideoAdView view = (VideoAdView) content(interstitial);
        // The path ends with the SHA-1 of the asset URL, so the player is given a file named after
        // that hash, not the URL itself.
        assertTrue(shadowOf(view.getVideoView()).getVideoPath().endsWith(
                rm.com.android.sdk.network.Sha1Hasher.sha1(server.baseUrl() + "/assets/video.mp4")));

        // Robolectric never prepares media, so the prepared listener is fired by hand; the
        // impression, creativeView and start pixels are then awaited.
        shadowOf(view.getVideoView()).getOnPreparedListener().onPrepared(new MediaPlayer());
        await(() -> server.paths("/pixel/inter-video/impression").size() == 1
                && server.paths("/pixel/inter-video/creativeView").size() == 1
                && server.paths("/pixel/inter-video/start").size() == 1);
        assertEquals("GET", server.paths("/pixel/inter-video/start").get(0).method);
        // Its events are reported under the unit it was cached for
        await(() -> count("impression", "inter-video") == 1);
        for (AdServerStub.Request event : server.operations("impression")) {
            // Each impression for this placement must name interstitial as its ad unit.
            if ("inter-video".equals(event.route("placementId"))) assertEquals("interstitial", event.route("adUnit"));
        }

        View close = closeButton(view);
        close.performClick();
        // The first close click only sends the companionCreativeView pixel and leaves the ad up;
        // the second click dismisses it and finishes the activity.
        await(() -> server.paths("/pixel/inter-video/companionCreativeView").size() == 1);
        assertFalse(show.has("dismissed"));
        close.performClick();
        assertTrue(show.has("dismissed"));
        assertTrue(interstitial.isFinishing());
    }

    @Test
    public void showingWithNothingCachedFails() {
        Heard show = new Heard();
        Rm.showInterstitial(activity, "inter-missing", show);
        // The failure is reported during the call, and no activity is started.
        assertTrue(show.hasPrefix("failed:"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}

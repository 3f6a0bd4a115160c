/*
 * Exercises MRAID commands from an HTML interstitial: close, open, resize, expand, orientation,
 * calendar events and malformed input. Each test shows a placement with InterstitialTest.show,
 * takes the MraidView from the content, and passes mraid URLs to its WebViewClient as if the page
 * had navigated to them. Results are read from the views under the content frame, the activity's
 * started intents and requested orientation, and the last URL the web view loaded, whose text
 * holds the events sent back to the page. The fields hold the listener and activity of the latest
 * showHtml call.
 */
package rm.com.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;

import rm.com.android.sdk.ads.fullscreen.InterstitialView;
import rm.com.android.sdk.ads.mraid.MraidView;
import rm.com.android.sdk.util.SdkUtils;

public class MraidTest extends SdkTestSupport {
    private Heard show;
    private RmInterstitial interstitial;

    private MraidView showHtml(String placementId) {
        show = new Heard();
        interstitial = InterstitialTest.show(activity, placementId, show);
        await(() -> show.has("displayed"));
        return (MraidView) ((InterstitialView) InterstitialTest.content(interstitial)).getChildAt(0);
    }

    private static void command(WebView view, String url) {
        // The client must claim each mraid URL by returning true; a false result would leave the
        // web view to load the URL as a page.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        // With a condition that is already true, await skips its loop and only idles the main
        // looper once, which runs the work the command posted.
        await(() -> true);
    }

    private static ViewGroup root(RmInterstitial activity) {
        // The content frame is where resize and expand move the ad view.
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    @Test
    public void closeDismissesTheAd() {
        MraidView view = showHtml("inter-html-close");
        // Once the page finishes loading, the last loaded URL names the placement type as
        // interstitial.
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("placementType : 'interstitial'"));
        command(view, "mraid://closeWebview");
        assertTrue(show.has("dismissed"));
        assertTrue(interstitial.isFinishing());
    }

    @Test
    public void openReportsTheClickAndOpensTheUrl() {
        MraidView view = showHtml("inter-html-open");
        command(view, "mraid://open?url=" + server.baseUrl() + "/landing");
        // String.valueOf turns a null last URL into the text null, so the check also passes when
        // nothing has been loaded yet.
        assertFalse(String.valueOf(shadowOf(view).getLastLoadedUrl()).contains("fireErrorEvent"));
        assertTrue(show.has("clicked"));
        Intent opened = shadowOf(interstitial).getNextStartedActivity();
        assertEquals(server.baseUrl() + "/landing", opened.getDataString());
        // The click is reported to the server asynchronously, so it is awaited.
        await(() -> count("click", "inter-html-open") == 1);
    }

    @Test
    public void resizeMovesTheAdOverTheContent() {
        MraidView view = showHtml("inter-html-resize");
        command(view, "mraid://resize?width=200&height=100&offsetX=0&offsetY=0&allowOffscreen=false");
        assertEquals(root(interstitial), view.getParent());
        // The width in layout params is 200 dp converted to pixels for this activity's density.
        assertEquals(SdkUtils.dpToPx(interstitial, 200), view.getLayoutParams().width);
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("fireStateChangeEvent('resized')"));
    }

    @Test
    public void expandShowsACloseButtonUnlessTheAdUsesItsOwn() {
        MraidView view = showHtml("inter-html-expand");
        // The root's children are counted before expanding: with custom close the ad alone moves
        // in, adding one child, while the second placement adds two, the ad plus a close button.
        int children = root(interstitial).getChildCount();
        command(view, "mraid://useCustomClose?shouldUseCustomClose=true");
        command(view, "mraid://expandWebview");
        assertEquals(root(interstitial), view.getParent());
        assertEquals(children + 1, root(interstitial).getChildCount());
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("fireStateChangeEvent('expanded')"));

        // Showing a second placement replaces the show and interstitial fields, so root now refers
        // to the new activity.
        MraidView other = showHtml("inter-html-expand-close");
        children = root(interstitial).getChildCount();
        command(other, "mraid://expandWebview");
        assertEquals(children + 2, root(interstitial).getChildCount());
    }

    @Test
    public void closingAfterAUrlExpansionAndAnExpansionPutsTheAdBackAndRestoresTheOrientation() {
        MraidView view = showHtml("inter-html-expand-url");
        ViewGroup container = (ViewGroup) view.getParent();
        command(view, "mraid://setOrientationProperties?allowOrientationChange=false&forceOrientation=landscape");
        // Forcing landscape with orientation changes disallowed sets the activity's requested
        // orientation to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, interstitial.getRequestedOrientation());

        int children = root(interstitial).getChildCount();
        command(view, "mraid://expandWebview?url=" + server.baseUrl() + "/landing");
        // Expanding to a URL adds two children to the root; clicking the later one removes it,
        // leaving the count one above the start.
        await(() -> root(interstitial).getChildCount() == children + 2);
        root(interstitial).getChildAt(children + 1).performClick();
        await(() -> true);
        assertEquals(children + 1, root(interstitial).getChildCount());

        command(view, "mraid://expandWebview");
        assertEquals(root(interstitial), view.getParent());
        // The last child of the root is clicked; afterwards the ad is back in its old container
        // and the orientation is unspecified again.
        root(interstitial).getChildAt(root(interstitial).getChildCount() - 1).performClick();
        await(() -> true);
        assertEquals(container, view.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, interstitial.getRequestedOrientation());
    }

    @Test
    public void unknownOrMalformedCommandsGoBackToThePageAsErrors() {
        MraidView view = showHtml("inter-html-errors");
        command(view, "mraid://dance");
        // The error event carries both the fixed message and the name of the unknown action.
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("fireErrorEvent({ message: 'MRAID command unknown' , action : 'dance' })"));
        command(view, "mraid://resize?width=200&height=100");
        // A resize without offsets and allowOffscreen is rejected with an error event and does not
        // dismiss the ad.
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("Attempted  to call Resize without all required parameters"));
        assertFalse(show.has("dismissed"));
    }

    @Test
    public void resizeOffscreenOffIsClampedIntoTheScreenAndCloseRestoresTheDefault() {
        MraidView view = showHtml("inter-html-clamp");
        ViewGroup container = (ViewGroup) view.getParent();
        int defaultWidth = view.getRight();
        // With offscreen allowed, an offset of 5000 leaves the ad in its container.
        command(view, "mraid://resize?width=200&height=100&offsetX=5000&offsetY=0&allowOffscreen=true");
        assertEquals(container, view.getParent());

        command(view, "mraid://resize?width=200&height=100&offsetX=5000&offsetY=0&allowOffscreen=false");
        assertEquals(root(interstitial), view.getParent());
        int width = SdkUtils.dpToPx(interstitial, 200);
        int screenWidth = interstitial.getWindowManager().getDefaultDisplay().getWidth();
        int[] rootLocation = new int[2];
        root(interstitial).getLocationOnScreen(rootLocation);
        // With offscreen off, the left margin puts the ad's right edge at the screen's right edge,
        // measured from the root's left: if 200 dp were 200 px on a 320 px screen with the root at
        // x 0, the margin would be 120.
        assertEquals(screenWidth - width - rootLocation[0], ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin);

        // The resized view's last child is a layout whose first child, when clicked, undoes the
        // resize; parent and width then return to what they were before it.
        ViewGroup closeLayout = (ViewGroup) view.getChildAt(view.getChildCount() - 1);
        closeLayout.getChildAt(0).performClick();
        assertEquals(container, view.getParent());
        // defaultWidth came from getRight, which equals the width only while the view's left edge
        // sits at 0 in its container.
        assertEquals(defaultWidth, view.getLayoutParams().width);
    }

    @Test
    public void createCalendarEventOpensTheInsertScreenAndNeedsAStart() {
        MraidView view = showHtml("inter-html-calendar");
        // The start is a timestamp with a zone offset, its plus sign URL-encoded as %2B so it is
        // not read as a space; the end is plain epoch milliseconds, and both come back as
        // milliseconds in the insert intent's extras.
        command(view, "mraid://createCalendarEvent?summary=Launch&location=Online&start=2030-05-01T10:00%2B02:00&end=1903680000000");
        Intent insert = shadowOf(interstitial).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Launch", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Online", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(1903852800000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1903680000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        command(view, "mraid://createCalendarEvent?summary=Launch&start=soon");
        // A start that cannot be parsed produces an error event, and no insert screen is started.
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("fireErrorEvent"));
        assertEquals(null, shadowOf(interstitial).getNextStartedActivity());
    }
}

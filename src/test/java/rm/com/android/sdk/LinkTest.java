/*
 * Checks that opening a cached link fires the clicked callback, removes the link from the cache,
 * starts a view intent for its click URL and sends one click to the server. A second test checks
 * the failure callback when nothing is cached.
 */
package rm.com.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class LinkTest extends SdkTestSupport {

    @Test
    public void openingACachedLinkOpensTheClickUrl() {
        Heard cache = new Heard();
        Rm.cacheLink("link-2", cache);
        await(() -> cache.has("received"));
        assertTrue(Rm.isLinkLoaded("link-2"));

        Heard open = new Heard();
        Rm.openLink(activity, "link-2", open);
        assertTrue(open.has("clicked"));
        // Opening uses the cached link up, so it no longer counts as loaded.
        assertFalse(Rm.isLinkLoaded("link-2"));
        // The view intent is started after some posted work, so the test waits until one is
        // recorded.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.baseUrl() + "/landing?placement=link-2", opened.getDataString());
        assertEquals(1, count("click", "link-2"));
    }

    @Test
    public void openingWithNothingCachedFails() {
        Heard open = new Heard();
        Rm.openLink(activity, "link-missing", open);
        assertTrue(open.hasPrefix("failed:"));
    }
}

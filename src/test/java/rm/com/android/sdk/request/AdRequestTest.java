package rm.com.android.sdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.SdkTestSupport;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.BidCache;
import rm.com.android.sdk.util.BidTier;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SdkTestSupport.preparePhone(context);
        AdRequest.init("media-1", null);
    }

    private JSONObject build(String placementId, AdEventType event) {
        return AdRequest.getInstance().buildBasicRequest(context, Rm.AdUnit.BANNER, placementId, "f1", event);
    }

    @Test
    public void emptySectionsAreLeftOut() throws Exception {
        JSONObject request = build("no-bids", AdEventType.FETCH);
        assertTrue(request.has("app") && request.has("device") && request.has("sdk") && request.has("route"));
        assertFalse(request.has("analytics"));
        assertFalse(request.has("social"));
        assertEquals("f1", request.getJSONObject("route").getString("fetchId"));
        assertEquals("fetch", request.getJSONObject("route").getString("operation"));
    }

    @Test
    public void eachEventSendsItsOwnTimingCells() throws Exception {
        for (BidTier tier : BidTier.values()) {
            BidCache.recordBid(Rm.AdUnit.BANNER, "timed", tier, tier.ordinal() + 1);
        }
        JSONObject received = build("timed", AdEventType.AD_RECEIVED).getJSONObject("analytics");
        assertEquals(4, received.length());
        assertEquals("1.0", received.getString("t0"));
        assertEquals("4.0", received.getString("t3"));
        JSONObject impression = build("timed", AdEventType.IMPRESSION).getJSONObject("analytics");
        assertEquals(3, impression.length());
        assertEquals("5.0", impression.getString("t4"));
        assertEquals("7.0", impression.getString("t6"));
        JSONObject click = build("timed", AdEventType.CLICK).getJSONObject("analytics");
        assertEquals(1, click.length());
        assertEquals("8.0", click.getString("t7"));
        assertFalse(build("timed", AdEventType.FETCH).has("analytics"));
    }

    @Test
    public void noContextOrEventGivesNoRequest() {
        assertNotNull(build("p", AdEventType.FETCH));
        assertNull(AdRequest.getInstance().buildBasicRequest(null, Rm.AdUnit.BANNER, "p", null, AdEventType.FETCH));
        assertNull(AdRequest.getInstance().buildBasicRequest(context, Rm.AdUnit.BANNER, "p", null, null));
    }
}

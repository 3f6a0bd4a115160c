package rm.com.android.sdk.ad.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rm.com.android.sdk.bid.error.BidException;
import rm.com.android.sdk.util.JsonUtils;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    private static JSONObject ad(String json) throws Exception {
        return new JSONObject(json).put("fetchId", "f1").put("campaignId", "c1");
    }

    private static String rejection(ThrowingRunnable build) {
        return assertThrows(BidException.class, build).toString();
    }

    @Test
    public void everyAdNeedsAFetchIdAndACampaignId() throws Exception {
        assertEquals("Not received", rejection(() -> new ClickModel(new JSONObject().put("campaignId", "c1"), "p")));
        assertEquals("Not received", rejection(() -> new ClickModel(new JSONObject().put("fetchId", "f1").put("campaignId", ""), "p")));
        assertEquals("browser", new ClickModel(ad("{}"), "p").getClickHandler());
    }

    @Test
    public void bannerNeedsAnImageOrHtml() throws Exception {
        assertEquals("No image or html was received", rejection(() -> new BannerModel(ad("{\"image\": \"\"}"), "p")));
        assertEquals("i.png", new BannerModel(ad("{\"image\": \"i.png\"}"), "p").getImage());
        assertEquals("<p>", new BannerModel(ad("{\"html\": \"<p>\"}"), "p").getHtml());
    }

    @Test
    public void interstitialIsHtmlWhenItHasHtmlElseAnImagePair() throws Exception {
        InterstitialModel html = new InterstitialModel(ad("{\"html\": \"<p>\", \"imageLandscape\": \"l.png\"}"), "p");
        assertEquals("<p>", html.getHtml());
        assertNull(html.getImageLandscape());
        assertEquals("l.png", new InterstitialModel(ad("{\"imageLandscape\": \"l.png\", \"imagePortrait\": \"\"}"), "p").getImageLandscape());
        assertEquals("p.png", new InterstitialModel(ad("{\"imagePortrait\": \"p.png\"}"), "p").getImagePortrait());
        assertEquals("No image or html was received", rejection(() -> new InterstitialModel(ad("{\"html\": \"\"}"), "p")));
        assertEquals("No image or html was received", rejection(() -> new InterstitialModel(ad("{\"imageLandscape\": \"\"}"), "p")));
    }

    @Test
    public void nativeIsHtmlOrACompleteFieldSet() throws Exception {
        String fields = "\"title\": \"t\", \"description\": \"d\", \"iconImageUrl\": \"i\", \"mainImageUrl\": \"m\","
                + " \"callToAction\": \"c\", \"market\": \"s\", \"ratingStars\": 4.5";
        NativeModel complete = new NativeModel(ad("{" + fields + ", \"price\": 0, \"ratingUsers\": 3}"), "p");
        assertEquals(3, complete.getRatingUsers());
        assertEquals("<p>", new NativeModel(ad("{\"html\": \"<p>\"}"), "p").getHtml());
        assertEquals("No image or html was received", rejection(() -> new NativeModel(ad("{" + fields + ", \"price\": -1, \"ratingUsers\": 3}"), "p")));
        // A missing price or user count reads as -1, which rejects the ad too
        assertEquals("No image or html was received", rejection(() -> new NativeModel(ad("{" + fields + ", \"price\": 1}"), "p")));
        assertEquals("No image or html was received", rejection(() -> new NativeModel(ad("{" + fields.replace("\"market\": \"s\",", "") + ", \"price\": 1, \"ratingUsers\": 3}"), "p")));
    }

    @Test
    public void jsonValuesOfAnotherTypeOrNullReadAsDocumented() throws Exception {
        JSONObject json = new JSONObject("{\"number\": 5, \"big\": 3000000000, \"fraction\": 2.5, \"nothing\": null}");
        assertEquals("5", JsonUtils.getString(json, "number"));
        assertNull(JsonUtils.getString(json, "nothing"));
        assertEquals(2, JsonUtils.getInt(json, "fraction"));
        assertEquals((int) 3000000000L, JsonUtils.getInt(json, "big"));
        assertNull(JsonUtils.getJson(json, "nothing"));
        assertNull(JsonUtils.getArray(json, "nothing"));
    }

    @Test
    public void videoNeedsTheVideoAndBothImages() throws Exception {
        VideoModel video = new VideoModel(ad("{\"video\": \"v.mp4\", \"imagePortrait\": \"p.png\", \"imageLandscape\": \"l.png\", \"vast\": {\"start\": [\"s\"]}}"), "p");
        assertEquals("s", video.getVast().getStart().get(0));
        assertEquals("Not received", rejection(() -> new VideoModel(ad("{\"video\": \"v.mp4\", \"imagePortrait\": \"p.png\"}"), "p")));
        assertEquals("Not received", rejection(() -> new VideoMessageModel(ad("{\"imagePortrait\": \"p.png\", \"imageLandscape\": \"l.png\"}"), "p")));
    }
}

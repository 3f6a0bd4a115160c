/*
 * Turns a banner fetch response into a BannerModel, stores it in AdCache under the placement id,
 * and reports an AD_RECEIVED event with the model's fetch id. Malformed JSON is reported and
 * rethrown as BidException, which BannerCacher turns into the listener's error text. parseModel
 * reads the "settings" and "ad" objects, applies the settings to RemoteConfig, builds the model
 * and may start an image download.
 */
package rm.com.android.sdk.cache.banner;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.cache.AdDownloader;
import rm.com.android.sdk.a.a.report.EventReporter;
import rm.com.android.sdk.ad.model.BannerModel;
import rm.com.android.sdk.network.AdCache;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.ErrorReport;
import rm.com.android.sdk.util.JsonUtils;
import rm.com.android.sdk.util.RemoteConfig;
import rm.com.android.sdk.util.SdkUtils;
import rm.com.android.sdk.bid.error.BidException;

/**
 * This class is responsible for parsing the response body and storing it in memory, and caching 
 * the image.
 *
 */
public class BannerResponseParser {
    private final String parseErrorMessage = "Error parsing response body into JSONObject";
    private final String  nullResponseMessage = "Banner fetch response cannot be null";
    private Context context;

    public BannerResponseParser(Context context){
        this.context =context;
    }

    public void parseAndStore(String body, String placementId, RmListener.Cache listener) throws BidException {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setAdUnit(Rm.AdUnit.BANNER).setLocation("createAndStoreModel1").setPlacementId(placementId).build().sendInBackground();

           throw new BidException(parseErrorMessage);
        }

        BannerModel model = parseModel(json, placementId);
        // This entry is what BannerCacher's hasBannerAd check finds to declare success.
        AdCache.getInstance().putBannerAd(placementId, model);
        // The event is sent only after the model is stored, so a parse failure never reports
        // AD_RECEIVED.
        new EventReporter().reportEvent(context, Rm.AdUnit.BANNER, placementId, model.getFetchId(), AdEventType.AD_RECEIVED);
    }

    private BannerModel parseModel(JSONObject json, String placementId) {
        JSONObject settings = JsonUtils.getJson(json, "settings");
        JSONObject ad       = JsonUtils.getJson(json, "ad");

        String image = JsonUtils.getString(ad, "image");

        // Load remote config before creating model
        RemoteConfig.loadConfig(settings);
        BannerModel model = new BannerModel(ad, placementId);
        // A missing or empty image skips the download, but the model is still returned and stored,
        // so the banner counts as cached without an image.
        if(!SdkUtils.isNullOrEmpty(image)){
            AdDownloader downloader = new AdDownloader(context);
            // The image is downloaded only when the ad names one.
            downloader.downloadImage(image);
        }

        return model;
    }

}

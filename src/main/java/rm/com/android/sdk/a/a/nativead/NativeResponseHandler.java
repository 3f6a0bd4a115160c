package rm.com.android.sdk.a.a.nativead;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.a.a.report.EventReporter;
import rm.com.android.sdk.ad.model.NativeModel;
import rm.com.android.sdk.network.AdCache;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.ErrorReport;
import rm.com.android.sdk.util.JsonUtils;
import rm.com.android.sdk.util.RemoteConfig;
import rm.com.android.sdk.bid.error.BidException;

/**
 * Turns a fetched native response into a NativeModel, caches it and reports AD_RECEIVED.
 */
public class NativeResponseHandler {

    private final String parseErrorMessage = "Error parsing response body into JSONObject";
    private final String nullResponseMessage = "Native fetch response cannot be null";
    private final String noMediaMessage = "No image or html was received";

    private Context context;

    public NativeResponseHandler(Context context) {
        this.context = context;
    }

    /**
     * Converts the returnValue into a creative object and stores in the ad cache
     *
     * @param fetchResponse -JSONObject returned by the server
     * @param placementId   -used for server look up
     */
    public void storeNativeAd(String fetchResponse, String placementId, RmListener.Cache listener) {
        // The AD_RECEIVED event is reported even when the ad had neither "html" nor "title" and
        // nothing was cached.
        NativeModel nativeModel = createAndStoreModel(fetchResponse, placementId);

        //Report ad received
        new EventReporter().reportEvent(context, Rm.AdUnit.NATIVE, placementId,
                nativeModel.getFetchId(), AdEventType.AD_RECEIVED);
    }

    /**
     * Parses the response, loads its settings and stores the native model in the ad cache
     *
     * @param jResponse   -response body
     * @param placementId -string with native fetch Id
     * @return -the created native model
     */
    private NativeModel createAndStoreModel(String jResponse, String placementId) {
        JSONObject responseBody;
        try {
            responseBody = new JSONObject(jResponse);
        } catch (JSONException e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e)
                    .setAdUnit(Rm.AdUnit.NATIVE)
                    .setLocation("createAndStoreModel4")
                    .setPlacementId(placementId)
                    .build()
                    .sendInBackground();

            // A parse failure becomes a BidException, so the cacher passes parseErrorMessage to
            // the listener.
            throw new BidException(parseErrorMessage);
        }
        JSONObject ad = JsonUtils.getJson(responseBody, "ad");
        JSONObject configJson = JsonUtils.getJson(responseBody, "settings");
        // The server settings are loaded before the ad is inspected, so they apply even if the ad
        // is later not cached.
        RemoteConfig.loadConfig(configJson);

        NativeModel nativeModel = new NativeModel(ad, placementId);
        // "html" is checked before "title". An ad with both goes only to the fallback cache that
        // STANDARD requests check.
        if (ad.has("html"))
            AdCache.getInstance().putNativeFallbackAd(placementId, nativeModel);//if it's html native ad
        else if (ad.has("title"))
            AdCache.getInstance().putNativeAd(placementId, nativeModel);//if it's a default declared native ad
        return nativeModel;
    }
}

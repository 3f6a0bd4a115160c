/*
 * Turns a rewarded-video fetch response string into a cached ad. The public store method parses
 * the JSON, applies its settings block to RemoteConfig, starts downloads for each media URL the ad
 * names, puts the model in AdCache under the placement id and reports AD_RECEIVED with the model's
 * fetch id. RewardedVideoCacher then checks that cache entry to choose which listener callback to
 * post.
 */
package rm.com.android.sdk.a.a.rewardedvideo;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.cache.AdDownloader;
import rm.com.android.sdk.a.a.report.EventReporter;
import rm.com.android.sdk.ad.model.VideoMessageModel;
import rm.com.android.sdk.network.AdCache;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.ErrorReport;
import rm.com.android.sdk.util.JsonUtils;
import rm.com.android.sdk.util.RemoteConfig;
import rm.com.android.sdk.util.SdkUtils;
import rm.com.android.sdk.bid.error.BidException;

public class RewardedVideoResponseHandler {

    private final String parseErrorMessage = "Error parsing response body into JSONObject";
    private final String nullResponseMessage = "Fullscreen fetch response cannot be null";
    private final String noMediaMessage = "No image or html was received";
    private final String noVideoMessage = "No video or image was received";

    private Context context;

    public RewardedVideoResponseHandler(Context context) {
        this.context = context;
    }

    /**
     * Converts the returnValue into a creative object and stores in the ad cache
     *
     * @param fetchResponse -JSONObject returned by the server
     * @param placementId   -used for server look up
     */
    public void storeRewardedVideoAd(String fetchResponse, String placementId,
                                     RmListener.Cache listener) {
        // A JSONException is only printed here, but a BidException from a failed parse reaches the
        // caller, which turns it into the error message passed to the listener.
        try {
            createAndStoreModel(fetchResponse, placementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports that a rewarded video ad was received
     *
     * @param placementId - used for server look up
     * @param fetchId     - used for server look up
     */
    private void reportRewardedReceived(String placementId, String fetchId) {
        EventReporter eventReporter = new EventReporter();
        // EventReporter posts this on its own thread, so the call returns before the request is
        // sent.
        eventReporter.reportEvent(context, Rm.AdUnit.REWARDED_VIDEO, placementId, fetchId,
                AdEventType.AD_RECEIVED);
    }

    /**
     * Parses the response, downloads its media and stores the model in the ad cache
     *
     * @param jResponse   -response body
     * @param placementId - used for server look up
     * @return - the stored model
     */
    private VideoMessageModel createAndStoreModel(String jResponse, String placementId)
            throws JSONException {
        JSONObject responseBody;
        try {
            responseBody = new JSONObject(jResponse);
        } catch (JSONException e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e)
                    .setAdUnit(Rm.AdUnit.REWARDED_VIDEO)
                    .setLocation("createAndStoreModel5")
                    .setPlacementId(placementId)
                    .build()
                    .sendInBackground();
            // The failure is reported in the background first, then replaced with a BidException
            // carrying a fixed message, so the caller sees that text rather than the JSON parser's
            // detail.
            throw new BidException(parseErrorMessage);
        }
        JSONObject configJson = JsonUtils.getJson(responseBody, "settings");
        // Settings are applied before the ad is read, so they take effect even if building the
        // model or a download later fails.
        RemoteConfig.loadConfig(configJson);

        JSONObject ad;

        ad = JsonUtils.getJson(responseBody, "ad");

        String imageLandscape = JsonUtils.getString(ad, "imageLandscape");
        String imagePortrait = JsonUtils.getString(ad, "imagePortrait");
        String video = JsonUtils.getString(ad, "video");
        String replayButton = JsonUtils.getString(ad, "replayButton");
        String soundOn = JsonUtils.getString(ad, "soundOn");
        String soundOff = JsonUtils.getString(ad, "soundOff");
        String closeButton = JsonUtils.getString(ad, "closeButton");

        VideoMessageModel videoMessageModel = new VideoMessageModel(ad, placementId);

        // Null or empty URLs are skipped, and each asset gets its own AdDownloader instance.
        if (!SdkUtils.isNullOrEmpty(imageLandscape)) {
            AdDownloader downloader = new AdDownloader(context);
            downloader.downloadImage(imageLandscape);
        }

        if (!SdkUtils.isNullOrEmpty(imagePortrait)) {
            AdDownloader downloader = new AdDownloader(context);
            downloader.downloadImage(imagePortrait);
        }

        if (!SdkUtils.isNullOrEmpty(replayButton)) {
            AdDownloader downloader = new AdDownloader(context);
            downloader.downloadImage(replayButton);
        }

        if (!SdkUtils.isNullOrEmpty(soundOff)) {
            AdDownloader downloader = new AdDownloader(context);
            downloader.downloadImage(soundOff);
        }

        if (!SdkUtils.isNullOrEmpty(soundOn)) {
            AdDownloader downloader = new AdDownloader(context);
            downloader.downloadImage(soundOn);
        }

        if (!SdkUtils.isNullOrEmpty(closeButton)) {
            AdDownloader downloader = new AdDownloader(context);
            downloader.downloadImage(closeButton);
        }

        if (!SdkUtils.isNullOrEmpty(video)) {
            AdDownloader downloader = new AdDownloader(context);
            // The video URL goes through cacheImage rather than downloadImage, unlike every other
            // asset.
            downloader.cacheImage(video);
        }

        Log.e("videovideo", videoMessageModel.getVideo());
        // This entry is what RewardedVideoCacher checks with hasRewardedVideoAd, so a success
        // callback depends on reaching this line without an exception.
        AdCache.getInstance().putRewardedVideoAd(placementId, videoMessageModel);
        // The received event is sent only after the model is in the cache, using the fetch id read
        // from the stored model.
        reportRewardedReceived(placementId, videoMessageModel.getFetchId());

        return videoMessageModel;
    }
}

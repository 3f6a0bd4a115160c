/*
 * Turns a fetch response body into a stored interstitial ad for a zone. handleResponse parses the
 * string as JSON, and parseAd then takes the video path or the image/html path depending on
 * whether the "ad" object has a "video" key. Each path loads the "settings" object into
 * RemoteConfig, builds a model, starts downloads of its asset URLs through AdDownloader, stores
 * the model in AdCache and reports an AD_RECEIVED event. Only a body that is not valid JSON raises
 * BidException; a JSONException from parseAd is printed and swallowed.
 */
package rm.com.android.sdk.cache.fullscreen;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.cache.AdDownloader;
import rm.com.android.sdk.a.a.report.EventReporter;
import rm.com.android.sdk.ad.model.InterstitialModel;
import rm.com.android.sdk.ad.model.VideoModel;
import rm.com.android.sdk.network.AdCache;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.JsonUtils;
import rm.com.android.sdk.util.RemoteConfig;
import rm.com.android.sdk.util.SdkUtils;
import rm.com.android.sdk.bid.error.BidException;
import rm.com.android.sdk.util.ErrorReport.ErrorReportBuilder;

public class FullscreenResponseParser {
    private Context context;
	private final String parseErrorMessage = "Error parsing response body into JSONObject";
	private final String nullResponseMessage = "Fullscreen fetch response cannot be null";
	private final String noImageMessage = "No image or html was received";
	private final String noVideoMessage = "No video or image was received";

	public FullscreenResponseParser(Context context) {
		this.context = context;
	}

	public void handleResponse(String result, String zoneId, RmListener.Cache listener) throws BidException {
    	
    	JSONObject json = null;
    	
       	//Create a JSONObject from the response
    		try {
    			json = new JSONObject(result);
    		} catch (JSONException e) {
    			e.printStackTrace();
                new ErrorReportBuilder(e)
                	.setAdUnit(Rm.AdUnit.INTERSTITIAL)
                	.setLocation("createAndStoreModel2")
                	.setPlacementId(zoneId)
                	.build()
                	.sendInBackground();
    			// The bad body is reported once here and rethrown as BidException, so
    			// FullscreenCache's BidException catch turns it into the listener's message
    			// without a second error report.
    			throw new BidException(parseErrorMessage);
    		}
    	
    	// After a JSONException here, handleResponse still returns normally, and the caller
    	// decides the outcome from what AdCache holds.
    	try {
    		parseAd(json, zoneId);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	
	}
	
	/**
	 * Sends AD_RECEIVED with the fetch id taken from the model; both store paths call it only
	 * after the model is already in AdCache.
	 */
	private void reportReceived(String zoneId, String fetchId){
		new EventReporter().reportEvent(context, Rm.AdUnit.INTERSTITIAL, 
				zoneId, fetchId, AdEventType.AD_RECEIVED);
	}
	
    //Ads with a video are stored as video ads, the rest as image or html ads
    private void parseAd(JSONObject json, String zoneId) throws JSONException {
    	// The result of getJson is used directly, so the response must carry an "ad" object; an ad
    	// object with no "video" key goes to storeImageAd, whatever else it contains.
    	if (JsonUtils.getJson(json, "ad").has("video")){
    		storeVideoAd(json, zoneId);
    	} else{
    		storeImageAd(json, zoneId);
    	}
	}
    
    private VideoModel storeVideoAd(JSONObject json, String zoneId) {
    	
    	JSONObject rawSettings = JsonUtils.getJson(json, "settings");
    	RemoteConfig.loadConfig(rawSettings);
    	
    	JSONObject data = JsonUtils.getJson(json, "ad");
    	
    	String imageLandscapeUrl = JsonUtils.getString(data, "imageLandscape");
    	String imagePortraitUrl = JsonUtils.getString(data, "imagePortrait");
    	String videoUrl = JsonUtils.getString(data, "video");
    	String replayButtonUrl = JsonUtils.getString(data, "replayButton");
    	String soundOnUrl = JsonUtils.getString(data, "soundOn");
    	String soundOffUrl = JsonUtils.getString(data, "soundOff");
    	String closeButtonUrl = JsonUtils.getString(data, "closeButton");
    	
    	// The model is built from the raw ad object; the URLs read above are used only to start
    	// downloads.
    	final VideoModel videoModel = new VideoModel(data, zoneId);
    	
    	if (!TextUtils.isEmpty(imageLandscapeUrl))
    		new AdDownloader(context).downloadImage(imageLandscapeUrl);
    	if (!TextUtils.isEmpty(imagePortraitUrl))
    		new AdDownloader(context).downloadImage(imagePortraitUrl);
    	if (!TextUtils.isEmpty(replayButtonUrl))
    		new AdDownloader(context).downloadImage(replayButtonUrl);
    	if (!TextUtils.isEmpty(soundOffUrl))
    		new AdDownloader(context).downloadImage(soundOffUrl);
    	if (!TextUtils.isEmpty(soundOnUrl))
    		new AdDownloader(context).downloadImage(soundOnUrl);
    	if (!TextUtils.isEmpty(closeButtonUrl))
    		new AdDownloader(context).downloadImage(closeButtonUrl);
    	// The video URL goes through cacheImage, while every other asset uses downloadImage; each
    	// URL is skipped when it is null or empty.
    	if (!TextUtils.isEmpty(videoUrl))
    		new AdDownloader(context).cacheImage(videoUrl);
		
		// Video ads go into the zone's fallback interstitial slot, which FullscreenCache also
		// counts as a successful cache.
		AdCache.getInstance().putInterstitialFallbackAd(zoneId, videoModel);
    	
		reportReceived(zoneId, videoModel.getFetchId());
		
		return videoModel;
		
	}

	/**
	 * Unlike the video path, asset URLs come from the built InterstitialModel's getters instead of
	 * the raw JSON.
	 */
	private InterstitialModel storeImageAd(JSONObject json, String zoneId) {
    	
    	JSONObject rawSettings = JsonUtils.getJson(json, "settings");
    	JSONObject data = JsonUtils.getJson(json, "ad");
    	
    	RemoteConfig.loadConfig(rawSettings);
    	
    	final InterstitialModel interstitialModel = new InterstitialModel(data, zoneId);
    	
		// HTML takes priority: with non-empty html only the close button is downloaded, even if
		// image URLs are present. With neither html nor a landscape image, nothing is downloaded,
		// but the model is still stored and reported.
		if (!SdkUtils.isNullOrEmpty(interstitialModel.getHtml())) {
			if (!TextUtils.isEmpty(interstitialModel.getCloseButton()))
				new AdDownloader(context).downloadImage(interstitialModel.getCloseButton());
		}
		else if (!SdkUtils.isNullOrEmpty(interstitialModel.getImageLandscape())){
			if (!TextUtils.isEmpty(interstitialModel.getImageLandscape()))
				new AdDownloader(context).downloadImage(interstitialModel.getImageLandscape());
			
			if (!TextUtils.isEmpty(interstitialModel.getImagePortrait()))
				new AdDownloader(context).downloadImage(interstitialModel.getImagePortrait());
			
			if (!TextUtils.isEmpty(interstitialModel.getCloseButton()))
				new AdDownloader(context).downloadImage(interstitialModel.getCloseButton());
		}
		
		// Stored as the zone's standard interstitial, separate from the fallback slot that video
		// ads use.
		AdCache.getInstance().putInterstitialAd(zoneId, interstitialModel);
		
		reportReceived(zoneId, interstitialModel.getFetchId());
		
		return interstitialModel;
	}

}

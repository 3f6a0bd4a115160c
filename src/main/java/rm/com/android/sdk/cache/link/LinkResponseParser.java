/*
 * Turns a link ad fetch response into a ClickModel stored in AdCache for the zone and reports
 * AD_RECEIVED. handleResponse parses the JSON, builds the model, then stores and reports it in
 * that order. Unlike the fullscreen parser, nothing here catches errors after the parse step, so
 * they reach LinkCache's catch blocks.
 */
package rm.com.android.sdk.cache.link;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.a.a.report.EventReporter;
import rm.com.android.sdk.ad.model.ClickModel;
import rm.com.android.sdk.network.AdCache;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.JsonUtils;
import rm.com.android.sdk.util.RemoteConfig;
import rm.com.android.sdk.bid.error.BidException;
import rm.com.android.sdk.util.ErrorReport.ErrorReportBuilder;

public class LinkResponseParser {
	private Context context;

	private final String parseErrorMessage = "Error parsing response body into JSONObject";
	
	public LinkResponseParser(Context context) {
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
                	.setAdUnit(Rm.AdUnit.LINK)
                	.setLocation("createAndStoreModel3")
                	.setPlacementId(zoneId)
                	.build()
                	.sendInBackground();
    			// Malformed JSON is reported once here and rethrown as BidException, so it reaches
    			// the listener as an error message without a second report.
    			throw new BidException(parseErrorMessage);
    		}

    		//Create the ClickModel
    		ClickModel click = parseAd(json, zoneId);
    		
    		//Introduce it to the Cache
    		AdCache.getInstance().putLinkAd(zoneId, click);
    		
    		//Send "ad received" event
    		new EventReporter().reportEvent(context, Rm.AdUnit.LINK, 
    										zoneId, click.getFetchId(), 
    										AdEventType.AD_RECEIVED);

	}
	
    //Creates a Click Model
	private ClickModel parseAd(JSONObject json, String zoneId) {

		JSONObject rawSettings = JsonUtils.getJson(json, "settings");
		JSONObject data = JsonUtils.getJson(json, "ad");

		// RemoteConfig is loaded from the "settings" object before the model is constructed.
		RemoteConfig.loadConfig(rawSettings);

		return new ClickModel(data, zoneId);
		
	}

}

/*
 * Builds a FETCH request body for the given ad unit and placement, posts it, and returns the raw
 * response text, recording T1 and T2 bid timestamps around the network call.
 */
package rm.com.android.sdk.cache.link;

import android.content.Context;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.network.HttpClient;
import rm.com.android.sdk.request.AdRequest;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.BidCache;
import rm.com.android.sdk.util.BidTier;
import rm.com.android.sdk.util.SdkUtils;
import rm.com.android.sdk.bid.error.BidException;

public class LinkFetcher {

    private final String nullServerResponseMessage = "Server response was null";
    private final String nullBodyMessage = "Body created for request was null";

	LinkFetcher() {
		
	}
	
	/**
	 * An empty body or empty response becomes a BidException, which LinkCache turns into the
	 * listener's error message.
	 */
	public String fetch(Context context, Rm.AdUnit adUnit, String placementId) throws BidException {
		
		// Creates the body for the request
		String body = AdRequest.getInstance()
				.buildBasicRequest(context, adUnit, placementId, null, AdEventType.FETCH).toString();

		// If it was invalid, stop here
		if (SdkUtils.isNullOrEmpty(body))
			throw new BidException(nullBodyMessage);
		
    	// Recorded only after the body passes the empty check, so a rejected body leaves no bid
    	// timestamps.
    	BidCache.recordBid(adUnit, placementId, BidTier.T1, System.currentTimeMillis());

		// Send the request and get the result
		String result = HttpClient.postData(body);
		
    	// Recorded before the response is checked, so an empty response still gets a T2 timestamp.
    	BidCache.recordBid(adUnit, placementId, BidTier.T2, System.currentTimeMillis());

		// If nothing was returned, stop here
		if (SdkUtils.isNullOrEmpty(result))
			throw new BidException(nullServerResponseMessage);
		
		return result;
		
	}

}

package rm.com.android.sdk.cache.fullscreen;

import android.content.Context;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.network.HttpClient;
import rm.com.android.sdk.request.AdRequest;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.BidCache;
import rm.com.android.sdk.util.BidTier;
import rm.com.android.sdk.util.SdkUtils;
import rm.com.android.sdk.bid.error.BidException;

public class FullscreenFetcher {
	
    private final String nullServerResponseMessage = "Server response was null";
    private final String nullBodyMessage = "Body created for request was null";

	FullscreenFetcher() {
		
	}
	
	public String fetch(Context context, Rm.AdUnit adUnit, String placementId) throws BidException {
		

		// The request is always built for INTERSTITIAL; the adUnit parameter is used only to
		// record bids.
		String body = AdRequest.getInstance()
				.buildBasicRequest(context, Rm.AdUnit.INTERSTITIAL, placementId, null, AdEventType.FETCH).toString();

		// If body was invalid, stop here
		if (SdkUtils.isNullOrEmpty(body))
			throw new BidException(nullBodyMessage);
		
    	// T1 marks the time the request is sent and T2 the time the response arrives; both are
    	// recorded even when the response turns out empty.
    	BidCache.recordBid(adUnit, placementId, BidTier.T1, System.currentTimeMillis());

		// Send the request and get the response
		String result = HttpClient.postData(body);
		
    	BidCache.recordBid(adUnit, placementId, BidTier.T2, System.currentTimeMillis());

		// If no answer was received, stop here
		if (SdkUtils.isNullOrEmpty(result))
			throw new BidException(nullServerResponseMessage);
		
		return result;
		
	}

}

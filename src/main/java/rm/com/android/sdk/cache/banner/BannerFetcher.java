/*
 * Builds a fetch request for a placement, posts it and returns the raw response text. It throws
 * BidException when the request body or the response is null or empty. The T1 and T2 bid
 * timestamps bracket the HTTP call, so their gap is the network time.
 */
package rm.com.android.sdk.cache.banner;

import android.content.Context;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.network.HttpClient;
import rm.com.android.sdk.request.AdRequest;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.BidCache;
import rm.com.android.sdk.util.BidTier;
import rm.com.android.sdk.util.SdkUtils;
import rm.com.android.sdk.bid.error.BidException;

/**
 * This class is responsible for fetching Banner ads.
 *
 */
public class BannerFetcher {
    private final String  nullResponseMessage = "Server response was null";
    private final String nullBodyMessage = "Body created for request was null";

    /**
     * Package-private, so only classes in this package, such as BannerCacher, can create a
     * fetcher.
     */
    BannerFetcher(){
    }

    public String fetchResponse(Context context, Rm.AdUnit adUnit, String placementId) throws BidException {
        AdRequest request = AdRequest.getInstance();
        String jsonString = request.buildBasicRequest(context, adUnit, placementId, null, AdEventType.FETCH).toString();
        if(SdkUtils.isNullOrEmpty(jsonString)){
            throw new BidException(nullBodyMessage);
        }

        BidCache.recordBid(adUnit, placementId, BidTier.T1, System.currentTimeMillis());
        String response = HttpClient.postData(jsonString);
        // T2 is recorded before the response check, so an empty response still gets a T2 entry.
        BidCache.recordBid(adUnit, placementId, BidTier.T2, System.currentTimeMillis());

        if(SdkUtils.isNullOrEmpty(response)){
            throw new BidException(nullResponseMessage);
        }

        return response;
    }


}

package rm.com.android.sdk.a.a.rewardedvideo;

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
 * Builds the rewarded video fetch body, posts it, and stamps T1 and T2 around the call.
 */
public class RewardedVideoRequestFetcher {
    private final String nullResponseMessage = "Server response was null";
    private final String nullBodyMessage = "Body created for request was null";

    RewardedVideoRequestFetcher() {
    }

    /**
     * Fetches a RewardedVideoResponse from the server
     *
     * @param adUnit      -what kind of ad unit to build for
     * @param context     -context
     * @param placementId -used for server lookup
     * @return - Server response as a String
     */
    public String fetchRewardedResponse(Context context, Rm.AdUnit adUnit, String placementId) {
        // Passes a null fetch id, since a fetch request has none yet.
        String postData =
                AdRequest.getInstance().buildBasicRequest(context, adUnit, placementId, null,
                        AdEventType.FETCH).toString();
        // An empty body aborts the fetch before any timestamp or network call.
        if (SdkUtils.isNullOrEmpty(postData)) {
            throw new BidException(nullBodyMessage);
        }

        // T1 and T2 bracket the POST, so their gap is the network round-trip. T2 is stamped even
        // when the response is empty.
        BidCache.recordBid(adUnit, placementId, BidTier.T1, System.currentTimeMillis());
        String fetchResponse = HttpClient.postData(postData);
        BidCache.recordBid(adUnit, placementId, BidTier.T2, System.currentTimeMillis());
        // A null or empty response becomes a BidException, which the cacher reports to the
        // listener.
        if (SdkUtils.isNullOrEmpty(fetchResponse)) {
            throw new BidException(nullResponseMessage);
        }

        return fetchResponse;
    }
}

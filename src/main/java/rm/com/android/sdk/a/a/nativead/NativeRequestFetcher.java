package rm.com.android.sdk.a.a.nativead;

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
 * Builds the native fetch body, posts it, and stamps T1 and T2 around the network call.
 */
public class NativeRequestFetcher {

    private final String nullResponseMessage = "Server response was null";
    private final String nullBodyMessage = "Body created for request was null";


    NativeRequestFetcher() {
    }

    /**
     * Fetches a NativeResponse from the server
     *
     * @param context     - context
     * @param nativeType  - NativeType that the user requests for
     * @param placementId -used to query availability for that placement Id
     * @return -Server response as a String
     */
    public String fetchNativeResponse(Context context, Rm.Native nativeType, Rm.AdUnit adUnit, String
            placementId, Integer width, Integer height) {
        String postData =
                AdRequest.getInstance().buildRequest(context, nativeType, adUnit, placementId,
                        null, AdEventType.FETCH, width, height).toString();
        // Stops before any network call or bid timestamp if the request body is empty.
        if (SdkUtils.isNullOrEmpty(postData)) {
            throw new BidException(nullBodyMessage);
        }

        // T1 is stamped just before the POST and T2 just after it, so their difference is the
        // round-trip time. T2 is recorded even when the response is empty.
        BidCache.recordBid(adUnit, placementId, BidTier.T1, System.currentTimeMillis());
        String fetchResponse = HttpClient.postData(postData);
        BidCache.recordBid(adUnit, placementId, BidTier.T2, System.currentTimeMillis());
        // An empty response is treated the same as null and becomes a BidException for the
        // listener.
        if (SdkUtils.isNullOrEmpty(fetchResponse)) {
            throw new BidException(nullResponseMessage);
        }

        return fetchResponse;
    }
}

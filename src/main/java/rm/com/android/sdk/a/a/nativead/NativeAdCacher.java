package rm.com.android.sdk.a.a.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.network.AdCache;
import rm.com.android.sdk.network.HostFilterLists;
import rm.com.android.sdk.util.BidCache;
import rm.com.android.sdk.util.BidTier;
import rm.com.android.sdk.util.ErrorReport;
import rm.com.android.sdk.util.RmLog;
import rm.com.android.sdk.bid.error.BidException;

/**
 * Fetches, parses and caches one native ad, then always reports the outcome to the listener
 * whether the fetch failed or not.
 */
public class NativeAdCacher {

    private final String cachingMessage = "Caching Native ad...";
    private final String failureMessage = "Caching Native failed for unknown reason";

    /**
     * Caches a Native ad in the AdCache
     *
     * @param context            - context
     * @param nativeTypeChosen   - NativeType that the user requests for
     * @param placementId        - used for server look up
     * @param listener           - for caching events
     * @param recyclerViewWidth  - width sent with the fetch request
     * @param recyclerViewHeight - height sent with the fetch request
     */
    public void cacheNativeAd(Context context, Rm.Native nativeTypeChosen, String placementId,
                              Integer recyclerViewWidth, Integer recyclerViewHeight,
                              RmListener.Cache listener) {
        RmLog.info(cachingMessage);
        String errorMessage = null;
        try {
            // Runs the network call on the calling thread, so this method must not be called on
            // the main thread.
            String fetchResponse =
                    new NativeRequestFetcher().fetchNativeResponse(context, nativeTypeChosen,
                            Rm.AdUnit.NATIVE, placementId, recyclerViewWidth, recyclerViewHeight);
            new NativeResponseHandler(context).storeNativeAd(fetchResponse, placementId, listener);
        } catch (BidException e) {
            // A BidException carries an expected failure, so its text goes to the listener and no
            // error report is sent.
            errorMessage = e.toString();//if there's something wrong.
        } catch (Exception e) {
            // Any other exception gets a generic message and an error report tagged with location
            // "cache".
            errorMessage = failureMessage;
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e)
                    .setAdUnit(Rm.AdUnit.NATIVE)
                    .setLocation("cache")
                    .setPlacementId(placementId)
                    .build()
                    .sendInBackground();
        }
        // Runs on success and on failure. A null errorMessage only means nothing was thrown; the
        // cache check below decides success.
        notifyCacheResult(nativeTypeChosen, placementId, errorMessage, listener);
    }

    /**
     * Notify the cache listener about whether or not the bid was successfully cached.
     *
     * @param nativeTypeChosen - NativeType that the user requests for
     * @param placementId      - used for server lookup
     * @param errorMessage     - is null if the caching is successful, holds the error message
     *                         otherwise
     * @param listener         - for caching events
     */
    private void notifyCacheResult(Rm.Native nativeTypeChosen, String placementId,
                                   String errorMessage, RmListener.Cache listener) {
        //Remove for custom list of ads
        if (Rm.Native.NATIVE_AD_CUSTOM.equals(nativeTypeChosen)) {
            // The placement is taken off the list for its native type before notifying, for both
            // outcomes.
            HostFilterLists.removeFromNativeCustomList(placementId);
        }

        //Remove for standard list of ads
        if (Rm.Native.NATIVE_AD_STANDARD.equals(nativeTypeChosen)) {
            HostFilterLists.removeFromNativeStandardList(placementId);
        }

        //Determine which ad we're trying to cache, then check if it's correlating cache is not
        //empty
        if ((Rm.Native.NATIVE_AD_CUSTOM.equals(nativeTypeChosen)
                && AdCache.getInstance().hasNativeAd(placementId))
                || (Rm.Native.NATIVE_AD_STANDARD.equals(nativeTypeChosen)
                && AdCache.getInstance().hasNativeFallbackAd(placementId))) {
            // Success depends on the cache for the requested type only. An html ad stored for a
            // CUSTOM request does not count as received.
            if (null != listener) {
                // Both callbacks are posted to the main looper.
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRmAdReceived();
                            }
                        });
                // The T3 timestamp is recorded only when a listener exists, so placements without
                // a listener get no T3 entry.
                BidCache.recordBid(Rm.AdUnit.NATIVE, placementId, BidTier.T3, System
                        .currentTimeMillis());
            }
            RmLog.info("Native successfully cached");
        } else {
            if (null != listener) {
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRmAdNotReceived(errorMessage);
                            }
                        });
            }
            // errorMessage can be null here when nothing was thrown but the cache for this type is
            // still empty.
            RmLog.error(errorMessage);
        }
    }
}

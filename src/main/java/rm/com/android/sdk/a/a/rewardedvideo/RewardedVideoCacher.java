package rm.com.android.sdk.a.a.rewardedvideo;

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
 * Fetches, parses and caches one rewarded video ad, then always notifies the listener.
 */
public class RewardedVideoCacher {
    private final String cachingMessage = "Caching RewardedVideo ad...";
    private final String failureMessage = "Caching RewardedVideo failed for unkown reason";

    /**
     * Caches a RewardedVideo ad in the AdCache
     *
     * @param context     - app context
     * @param placementId -used for server look up
     */
    public void cacheRewardedVideo(Context context, String placementId, RmListener.Cache listener) {
        RmLog.info(cachingMessage);
        String errorMessage = null;

        try {
            // The fetch and media downloads run on the calling thread, so this must not run on the
            // main thread.
            String fetchResponse = new RewardedVideoRequestFetcher()
                    .fetchRewardedResponse(context, Rm.AdUnit.REWARDED_VIDEO, placementId);
            new RewardedVideoResponseHandler(context).storeRewardedVideoAd(fetchResponse, placementId,
                    listener);
        } catch (BidException e) {
            // A BidException's text goes to the listener with no error report; other exceptions
            // also send one.
            errorMessage = e.toString();
        } catch (Exception e) {
            errorMessage = failureMessage;
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e)
                    .setAdUnit(Rm.AdUnit.REWARDED_VIDEO)
                    .setLocation("cache")
                    .setPlacementId(placementId)
                    .build()
                    .sendInBackground();
        }

        // Called after both success and failure. The outcome comes from the cache state, not from
        // errorMessage.
        notifyCacheResult(placementId, errorMessage, listener);
    }

    /**
     * Notify the cache listener about whether or not the bid was successfully cached.
     *
     * @param placementId  - used for server lookup
     * @param errorMessage - is null if the caching is successful, holds the error message
     *                     otherwise
     * @param listener     - for caching events
     */
    private void notifyCacheResult(String placementId, String errorMessage,
                                   RmListener.Cache listener) {
        // The placement is removed from the rewarded video list whatever the outcome.
        HostFilterLists.removeFromRewardedVideoList(placementId);

        // A rewarded ad cached by an earlier fetch also counts as success, even if this fetch
        // failed.
        if (AdCache.getInstance().hasRewardedVideoAd(placementId)) {
            if (null != listener) {
                // Both callbacks are posted to the main thread.
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRmAdReceived();
                            }
                        });
                // The T3 stamp is only recorded when a listener is present.
                BidCache.recordBid(Rm.AdUnit.REWARDED_VIDEO, placementId, BidTier.T3, System
                        .currentTimeMillis());
            }
            RmLog.info("RewardedVideo successfully cached");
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
            // errorMessage may be null if nothing was thrown yet no ad is cached.
            RmLog.error(errorMessage);
        }
    }
}

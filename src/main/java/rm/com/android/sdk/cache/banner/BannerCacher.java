/*
 * Fetches a banner ad for a placement, parses and stores it, then tells an optional listener the
 * result. cacheBanner runs the fetch and then the parse. A BidException supplies its string form
 * as the error text; any other exception uses the generic failure message and is also sent as an
 * error report. onCacheResult then judges success by whether AdCache now holds a banner for the
 * placement, not by whether an exception was thrown.
 */
package rm.com.android.sdk.cache.banner;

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
 * This class is responsible for all the operations necessary in caching a banner ad.
 *
 */
public class BannerCacher {

    private final String  failureMessage    = "Caching Banner failed for unkown reason";
    private final String cachingMessage = "Caching Banner ad...";

    public void cacheBanner(Context context, String placementId, RmListener.Cache listener){
        RmLog.info(cachingMessage);
        String errorMsg = null;
        String body = null;

        try {
            BannerFetcher fetcher = new BannerFetcher();
            body = fetcher.fetchResponse(context, Rm.AdUnit.BANNER, placementId);

            BannerResponseParser parser = new BannerResponseParser(context);
            parser.parseAndStore(body, placementId, listener);

        } catch (BidException e) {
            // Expected failures from the fetch or parse, such as an empty response or bad JSON,
            // land here and are not sent as error reports.
            errorMsg = e.toString();
        }catch (Exception e){
            errorMsg = failureMessage;
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setAdUnit(Rm.AdUnit.BANNER).setLocation("cache").setPlacementId(placementId).build().sendInBackground();
        }

        // Reached on every path, because both catch blocks only record a message. If nothing threw
        // but no banner is cached, errorMsg is still null when it reaches the listener.
        onCacheResult(placementId, errorMsg, listener);
    }

    /**
     * Removes the placement from the banner list whatever the outcome.
     */
    private void onCacheResult(String placementId, String errorMsg, final RmListener.Cache listener) {
        HostFilterLists.removeFromBannerList(placementId);
        // A banner cached earlier for the same placement also counts as success here, even if this
        // attempt failed.
        if(AdCache.getInstance().hasBannerAd(placementId)){
            if(listener != null){
                // Both callbacks are posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        listener.onRmAdReceived();
                    }
                });
                // The T3 timestamp is taken only when a listener exists, and before the posted
                // callback actually runs.
                BidCache.recordBid(Rm.AdUnit.BANNER, placementId, BidTier.T3, System.currentTimeMillis());
            }
            RmLog.info("Banner successfully cached");
        }else{
            if(listener!=null){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        listener.onRmAdNotReceived(errorMsg);
                    }
                });
            }
            RmLog.error(errorMsg);
        }
    }
}

/*
 * Fetches an interstitial ad for a zone, hands the response to FullscreenResponseParser for
 * storage, and tells an optional listener on the main thread whether the zone now holds an ad.
 * Exceptions from fetching or parsing become an error message instead of propagating, so cache
 * returns normally on failure. The outcome is read from AdCache rather than from whether an
 * exception occurred.
 */
package rm.com.android.sdk.cache.fullscreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.network.AdCache;
import rm.com.android.sdk.network.HostFilterLists;
import rm.com.android.sdk.util.BidCache;
import rm.com.android.sdk.util.BidTier;
import rm.com.android.sdk.util.RmLog;
import rm.com.android.sdk.bid.error.BidException;
import rm.com.android.sdk.util.ErrorReport.ErrorReportBuilder;

public class FullscreenCache {
	
    private final String cachingMessage = "Caching Fullscreen ad...";
    private final String failedMessage = "Caching Fullscreen failed for unkown reason";
    
	/*
	 * Public API. 
	 * Fetches the ad, parses and stores it, then notifies the listener.
	 */
	public void cache(Context context, String zoneId, RmListener.Cache listener) {

		RmLog.info(cachingMessage);
		
		// Stays null on the success path; only a catch block below sets it, and only the failure
		// callback and error log use it.
		String errorMessage = null;
		
		try {
			
			//Caching Fullscreen ad
			String result = new FullscreenFetcher().fetch(context, Rm.AdUnit.INTERSTITIAL, zoneId);
			
			//Parsing the response
			new FullscreenResponseParser(context).handleResponse(result, zoneId, listener);
			
		} catch (BidException e) {
			errorMessage = e.toString();
		} catch (Exception e) {
			// Unexpected exceptions get a fixed message and are also sent as an error report
			// tagged INTERSTITIAL; a BidException counts as an expected failure and is not
			// reported.
			errorMessage = failedMessage;
			e.printStackTrace();
            new ErrorReportBuilder(e)
            	.setAdUnit(Rm.AdUnit.INTERSTITIAL)
            	.setLocation("cache")
            	.setPlacementId(zoneId)
            	.build()
            	.sendInBackground();

		}
		
		// Runs after success and after either catch block, so every call that returns normally
		// notifies the listener.
		notifyListener(zoneId, errorMessage, listener);

	}
	
	/**
	 * Success means AdCache now holds a standard or fallback interstitial for the zone, not that
	 * errorMessage is null; the parser stores video ads in the fallback slot.
	 */
	private void notifyListener(String zoneId, String errorMessage, RmListener.Cache listener){
		
		// Clears the zone from the interstitial host filter lists, whatever the outcome.
		HostFilterLists.removeFromInterstitialLists(zoneId);
		
		//If everything went correct notify listener and log
		if (AdCache.getInstance().hasInterstitialAd(zoneId) 
				|| AdCache.getInstance().hasInterstitialFallbackAd(zoneId)){
			
			if (listener != null){
				// Both callbacks are posted to the main looper.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					listener.onRmAdReceived();
				}};
				mainHandler.post(myRunnable);
				
	        	// The T3 bid is recorded only when a listener is present, after the received
	        	// callback has been posted.
	        	BidCache.recordBid(Rm.AdUnit.INTERSTITIAL, zoneId, BidTier.T3, System.currentTimeMillis());
			}
			
			RmLog.info("Fullscreen successfully cached");
		}
		else{
			//Otherwise log and notify
			if (listener != null)
				new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onRmAdNotReceived(errorMessage);
				}});
			
			RmLog.error(errorMessage);
		}
	}
	
}

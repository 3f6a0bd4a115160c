package rm.com.android.sdk.cache.link;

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

public class LinkCache {
	
	private final String linkCachingMessage = "Caching Link ad...";
	private final String linkFailedMessage = "Caching Link failed for unkown reason";

	public LinkCache() {
		//No-op
	}
	
	/*
	 * Public API. 
	 * Fetches the ad, parses and stores it, then notifies the listener.
	 */
	public void cache(Context context, String zoneId, RmListener.Cache listener) {

		RmLog.info(linkCachingMessage);

		String errorMessage = null;

		try {

			//Caching Link ad
			String result = new LinkFetcher().fetch(context, Rm.AdUnit.LINK, zoneId);
			
			//Parsing the response
			new LinkResponseParser(context).handleResponse(result, zoneId, listener);

		} catch (BidException e) {
			// BidException messages pass straight to the listener; other exceptions are also sent
			// as an error report.
			errorMessage = e.toString();
		} catch (Exception e) {
			errorMessage = linkFailedMessage;
			e.printStackTrace();
            new ErrorReportBuilder(e)
            	.setAdUnit(Rm.AdUnit.LINK)
            	.setLocation("cache")
            	.setPlacementId(zoneId)
            	.build()
            	.sendInBackground();

		}

		//Notify the result of the request
		notifyLinkResult(zoneId, errorMessage, listener);
		
	}
	
	
	//Notify the result of the request
	//Updates the host filters and notify listener
	private void notifyLinkResult(String zoneId, String errorMessage, RmListener.Cache listener){

		// Runs on every path, so the zone is always cleared from the link list and
		// the listener always hears back once.
		HostFilterLists.removeFromLinkList(zoneId);

		//If ad was stored notify log and notify
		if (AdCache.getInstance().hasLinkAd(zoneId)){
			if (listener != null) {
				// Both callbacks are posted to the main looper.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					listener.onRmAdReceived();
				}};
				mainHandler.post(myRunnable);
				
	        	// The T3 bid is recorded only when a listener exists.
	        	BidCache.recordBid(Rm.AdUnit.LINK, zoneId, BidTier.T3, System.currentTimeMillis());
			}

			RmLog.info("Link successfully cached");
		}
		else {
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

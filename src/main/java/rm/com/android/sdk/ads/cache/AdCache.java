/*
 * Helper base class that other ad classes extend to get ad data. It reads ad models and
 * interstitial availability from the shared network-layer cache singleton, and loads bitmaps
 * through a downloader.
 */
package rm.com.android.sdk.ads.cache;

import android.content.Context;
import android.graphics.Bitmap;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.ad.model.AdModel;
import rm.com.android.sdk.cache.AdDownloader;

public class AdCache {

    /**
     * The lookup goes to the network-layer cache singleton and returns whatever its takeAd gives
     * for the unit and id.
     */
    public AdModel getModel(Rm.AdUnit adUnit, String adId) {
        rm.com.android.sdk.network.AdCache adCacher = rm.com.android.sdk.network.AdCache.getInstance();
        return adCacher.takeAd(adUnit, adId);
    }

    public Bitmap loadBitmap(Context context, String url) {
        // A new downloader is created for each call, so this object keeps no download state
        // between calls.
        AdDownloader downloader = new AdDownloader(context);
        return downloader.getBitmap(url);
    }

    /**
     * Only adId is passed on; the adUnit parameter plays no part in the lookup. The same holds for
     * hasInterstitial.
     */
    public boolean hasInterstitialFallback(Rm.AdUnit adUnit, String adId) {
        rm.com.android.sdk.network.AdCache adCacher = rm.com.android.sdk.network.AdCache.getInstance();
        return adCacher.hasInterstitialFallbackAd(adId);
    }

    public boolean hasInterstitial(Rm.AdUnit adUnit, String adId) {
        rm.com.android.sdk.network.AdCache adCacher = rm.com.android.sdk.network.AdCache.getInstance();
        return adCacher.hasInterstitialAd(adId);
    }
}

/*
 * Holds fetched ad models in memory, keyed by a string id, until they are shown. A loader stores a
 * model with a put method, a caller checks readiness with the matching has method, and takeAd
 * hands the model out once and drops it. Each ad unit has its own map. The native and interstitial
 * units also have a fallback map, which takeAd reads only when the primary map yields null. All
 * maps are static fields filled in by the single instance getInstance creates, so every caller
 * sees the same contents.
 */
package rm.com.android.sdk.network;

import java.util.HashMap;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.ad.model.AdModel;
import rm.com.android.sdk.ad.model.BannerModel;
import rm.com.android.sdk.ad.model.ClickModel;
import rm.com.android.sdk.ad.model.InterstitialModel;
import rm.com.android.sdk.ad.model.NativeModel;
import rm.com.android.sdk.ad.model.VideoMessageModel;
import rm.com.android.sdk.ad.model.VideoModel;

public class AdCache {

    /**
     * volatile lets other threads see the fully built instance after the unlocked check in
     * getInstance reads it.
     */
    private static volatile AdCache instance;

    /**
     * These are static, but only the private constructor assigns them. The put, has and take
     * methods are instance methods, so they cannot run before getInstance has created the maps.
     */
    private static HashMap<String, NativeModel> nativeAds;
    private static HashMap<String, NativeModel> nativeFallbackAds;
    private static HashMap<String, BannerModel> bannerAds;
    private static HashMap<String, InterstitialModel> interstitialAds;
    private static HashMap<String, VideoModel> interstitialFallbackAds;
    private static HashMap<String, ClickModel> linkAds;
    private static HashMap<String, VideoMessageModel> rewardedVideoAds;

    private AdCache() {
        bannerAds = new HashMap<String, BannerModel>();
        interstitialAds = new HashMap<String, InterstitialModel>();
        nativeAds = new HashMap<String, NativeModel>();
        nativeFallbackAds = new HashMap<String, NativeModel>();
        linkAds = new HashMap<String, ClickModel>();
        interstitialFallbackAds = new HashMap<String, VideoModel>();
        rewardedVideoAds = new HashMap<String, VideoMessageModel>();
    }

    public static AdCache getInstance() {
        // Double-checked locking. The outer test skips the lock once the instance exists. The
        // inner test stops two threads that both saw null from building two instances, which would
        // replace the maps and lose stored ads.
        if (instance == null) {
            synchronized (AdCache.class) {
                if (instance == null) {
                    instance = new AdCache();
                }
            }
        }

        return instance;
    }

    /**
     * Takes saved ad and removes the reference in ad Cache
     *
     * @param adunit
     * @param id
     * @return Return saved ad or null
     */
    public AdModel takeAd(Rm.AdUnit adunit, String id) {
        AdModel ad = null;
        // Switching on a null adunit throws NullPointerException. An id with no entry yields null.
        switch (adunit) {
            case BANNER:
                ad = bannerAds.get(id);
                bannerAds.remove(id);
                break;
            case INTERSTITIAL:
                ad = interstitialAds.get(id);
                // A primary entry wins, and the fallback is read and removed only on a miss. So
                // when both maps hold "p1", the fallback entry outlives the take. Example: if only
                // the fallback map holds a VideoModel for "p1", that model is returned and "p1" is
                // gone from both maps.
                if (ad == null) {
                    ad = interstitialFallbackAds.get(id);
                    interstitialFallbackAds.remove(id);
                }
                interstitialAds.remove(id);
                break;
            case REWARDED_VIDEO:
                ad = rewardedVideoAds.get(id);
                rewardedVideoAds.remove(id);
                break;
            case NATIVE:
                ad = nativeAds.get(id);
                if (ad == null) {
                    ad = nativeFallbackAds.get(id);
                    nativeFallbackAds.remove(id);
                }
                nativeAds.remove(id);
                break;
            case LINK:
                ad = linkAds.get(id);
                linkAds.remove(id);
                break;
            default:
                break;
        }

        return ad;
    }

    // Banner Methods
    public void putBannerAd(String id, BannerModel ad) {
        // A second put for the same id replaces the earlier model.
        bannerAds.put(id, ad);
    }

    public boolean hasBannerAd(String id) {
        // This uses containsKey, so an id stored with a null model still counts as present here,
        // although takeAd returns null for it.
        return bannerAds.containsKey(id);
    }

    // Native Methods
    public void putNativeAd(String id, NativeModel ad) {
        nativeAds.put(id, ad);
    }

    public boolean hasNativeAd(String id) {
        return nativeAds.containsKey(id);
    }

    public void putNativeFallbackAd(String id, NativeModel ad) {
        nativeFallbackAds.put(id, ad);
    }

    public boolean hasNativeFallbackAd(String id) {
        return nativeFallbackAds.containsKey(id);
    }

    // Link Methods
    public void putLinkAd(String id, ClickModel ad) {
        linkAds.put(id, ad);
    }

    public boolean hasLinkAd(String id) {
        return linkAds.containsKey(id);
    }

    // Interstitial Methods
    public void putInterstitialAd(String id, InterstitialModel ad) {
        interstitialAds.put(id, ad);
    }

    public void putInterstitialFallbackAd(String id, VideoModel ad) {
        interstitialFallbackAds.put(id, ad);
    }

    public boolean hasInterstitialAd(String id) {
        return interstitialAds.containsKey(id);
    }

    public boolean hasInterstitialFallbackAd(String id) {
        return interstitialFallbackAds.containsKey(id);
    }

    // RewardedVideo Methods
    public void putRewardedVideoAd(String id, VideoMessageModel ad) {
        rewardedVideoAds.put(id, ad);
    }

    public boolean hasRewardedVideoAd(String id) {
        return rewardedVideoAds.containsKey(id);
    }

}

/*
 * Holds one shared instance that the static Rm calls forward to. initialize stores the host
 * context and sets up the request and user-agent state. Every cache, get, show and open call first
 * records a bid timing in BidCache, at tier T0 for loading and T4 for use. Loads skip any
 * placement already marked in HostFilterLists and otherwise run their cacher on a new thread. Show
 * and open check AdCache before doing anything else, and the cache-state queries read AdCache as
 * well.
 */
package rm.com.android.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.GregorianCalendar;
import java.util.List;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmInterstitial;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.a.a.nativead.NativeAdCacher;
import rm.com.android.sdk.a.a.rewardedvideo.RewardedVideoCacher;
import rm.com.android.sdk.ads.banner.BannerController;
import rm.com.android.sdk.ads.banner.RMBannerView;
import rm.com.android.sdk.ads.link.LinkOpener;
import rm.com.android.sdk.ads.nativeAd.NativeAdController;
import rm.com.android.sdk.ads.nativeAd.NativeAdLoader;
import rm.com.android.sdk.ads.nativeAd.RMNativeViewStandard;
import rm.com.android.sdk.cache.banner.BannerCacher;
import rm.com.android.sdk.cache.fullscreen.FullscreenCache;
import rm.com.android.sdk.cache.link.LinkCache;
import rm.com.android.sdk.info.UserInfo;
import rm.com.android.sdk.network.AdCache;
import rm.com.android.sdk.network.HostFilterLists;
import rm.com.android.sdk.network.HttpClient;
import rm.com.android.sdk.network.ListenerRegistry;
import rm.com.android.sdk.request.AdRequest;

/**
 * The SDK's core behind the static Rm calls: it keeps the host's context, starts the cachers off
 * the main thread and builds the ad views from the cache.
 */
public class RmManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final RmManager instance = new RmManager();

    /**
     * Passed to onRmAdFailed when showAd or openLink finds nothing cached.
     */
    private final String nothingCachedMessage = "No ad cached for this placement";

    /**
     * Null until initialize runs; each load copies it at call time.
     */
    private Context context;

    public static RmManager getInstance() {
        return instance;
    }

    /**
     * Must come before any load, since the load threads are handed whatever context is held at
     * call time.
     */
    public void initialize(Context context, String appId) {
        this.context = context;
        AdRequest.init(appId, null);
        HttpClient.initUserAgent(context);
    }

    //region user targeting
    public void setEmail(String email) {
        UserInfo.getInstance().setEmail(email);
    }

    public void setUserPage(String page) {
        UserInfo.getInstance().setUserPage(page);
    }

    public void setAgeRangeMax(int max) {
        UserInfo.getInstance().setAgeRangeMax(max);
    }

    public void setAgeRangeMin(int min) {
        UserInfo.getInstance().setAgeRangeMin(min);
    }

    public void setGender(Rm.RMUserGender gender) {
        UserInfo.getInstance().setGender(gender);
    }

    public void setBirthday(GregorianCalendar birthday) {
        UserInfo.getInstance().setBirthday(birthday);
    }

    public void setInterests(List<String> interests) {
        UserInfo.getInstance().setInterests(interests);
    }
    //endregion

    //region caching
    /**
     * A placement already being loaded for the same unit is not loaded a second time; the cacher
     * takes it off its host filter list when it is done.
     */
    public void loadAd(final Rm.AdUnit adUnit, final String placementId, final RmListener.Cache listener) {
        // Recorded before the duplicate check, so even a skipped repeat call logs a T0 time.
        BidCache.recordBid(adUnit, placementId, BidTier.T0, System.currentTimeMillis());
        // Local copy captured by the runnable; a later initialize does not change the context of a
        // load already started.
        final Context context = this.context;
        Runnable load;
        switch (adUnit) {
            case BANNER:
                // A repeat for a placement still listed returns without calling its listener, so
                // the second caller hears nothing.
                if (HostFilterLists.isInBannerList(placementId)) return;
                // Marked before the thread starts, so a call made right after this one already
                // sees the placement listed.
                HostFilterLists.addToBannerList(placementId);
                load = new Runnable() {
                    public void run() {
                        new BannerCacher().cacheBanner(context, placementId, listener);
                    }
                };
                break;
            case INTERSTITIAL:
                if (HostFilterLists.isInInterstitialLists(placementId)) return;
                HostFilterLists.addToInterstitialList(placementId);
                load = new Runnable() {
                    public void run() {
                        new FullscreenCache().cache(context, placementId, listener);
                    }
                };
                break;
            case LINK:
                if (HostFilterLists.isInLinkList(placementId)) return;
                HostFilterLists.addToLinkList(placementId);
                load = new Runnable() {
                    public void run() {
                        new LinkCache().cache(context, placementId, listener);
                    }
                };
                break;
            case REWARDED_VIDEO:
                if (HostFilterLists.isInRewardedVideoList(placementId)) return;
                HostFilterLists.addToRewardedVideoList(placementId);
                load = new Runnable() {
                    public void run() {
                        new RewardedVideoCacher().cacheRewardedVideo(context, placementId, listener);
                    }
                };
                break;
            // Units with no case here return after recording the bid and load nothing.
            default:
                return;
        }
        // One new thread per accepted load, with no pool.
        new Thread(load).start();
    }

    public void loadNativeAd(final Rm.Native nativeType, final String placementId, final Integer width,
                             final Integer height, final RmListener.Cache listener) {
        BidCache.recordBid(Rm.AdUnit.NATIVE, placementId, BidTier.T0, System.currentTimeMillis());
        // Any native type other than custom goes through the standard list.
        if (nativeType == Rm.Native.NATIVE_AD_CUSTOM) {
            if (HostFilterLists.isInNativeCustomList(placementId)) return;
            HostFilterLists.addToNativeCustomList(placementId);
        } else {
            if (HostFilterLists.isInNativeStandardList(placementId)) return;
            HostFilterLists.addToNativeStandardList(placementId);
        }
        final Context context = this.context;
        // width and height are boxed and may be null; they are passed to the cacher unchanged.
        new Thread(new Runnable() {
            public void run() {
                new NativeAdCacher().cacheNativeAd(context, nativeType, placementId, width, height, listener);
            }
        }).start();
    }
    //endregion

    //region showing
    public <T> T getAd(Activity activity, Rm.AdUnit adUnit, String placementId, RmListener.Get listener) {
        // Same as getAdWithOptions with refresh on.
        return getAdWithOptions(activity, adUnit, placementId, true, listener);
    }

    @SuppressWarnings("unchecked")
    public <T> T getAdWithOptions(Activity activity, Rm.AdUnit adUnit, String placementId, boolean refresh,
                                  RmListener.Get listener) {
        // adUnit is used only for the bid timing; whatever unit is passed, the result is a banner
        // view.
        BidCache.recordBid(adUnit, placementId, BidTier.T4, System.currentTimeMillis());
        BannerController controller = new BannerController(activity, placementId, listener);
        RMBannerView view = new RMBannerView(activity, controller);
        view.loadAd(refresh);
        // The unchecked cast means a caller expecting a type other than RMBannerView fails with
        // ClassCastException at its own assignment.
        return (T) view;
    }

    @SuppressWarnings("unchecked")
    public <T> T getNativeAd(Activity activity, Rm.Native nativeType, String placementId, RmListener.Get listener) {
        BidCache.recordBid(Rm.AdUnit.NATIVE, placementId, BidTier.T4, System.currentTimeMillis());
        NativeAdController controller = new NativeAdController(activity, placementId, listener);
        // Standard gives a loaded view; any other type gives the ad object from NativeAdLoader.
        if (nativeType == Rm.Native.NATIVE_AD_STANDARD) {
            RMNativeViewStandard view = new RMNativeViewStandard(activity, controller);
            view.load();
            return (T) view;
        }
        return (T) new NativeAdLoader(activity, controller).getAdObject();
    }

    public void showAd(Activity activity, Rm.AdUnit adUnit, String placementId, RmListener.Show listener) {
        BidCache.recordBid(adUnit, placementId, BidTier.T4, System.currentTimeMillis());
        // Rewarded video checks only its own cache; every other unit counts as shown if either the
        // interstitial or its fallback is cached.
        boolean cached = adUnit == Rm.AdUnit.REWARDED_VIDEO
                ? isRewardedVideoCached(placementId)
                : isInterstitialCached(placementId) || isInterstitialFallbackCached(placementId);
        if (!cached) {
            // A null listener is allowed; the failure is then silent.
            if (listener != null) listener.onRmAdFailed(nothingCachedMessage);
            return;
        }
        // Keyed by placement, so a second showAd for the same placement replaces the listener the
        // screen will pick up.
        ListenerRegistry.getInstance().put(placementId, listener);
        Intent intent = new Intent(activity, RmInterstitial.class);
        intent.putExtra("placementId", placementId);
        // The unit travels as a serializable extra, which the fullscreen screen reads back.
        intent.putExtra("adUnit", adUnit);
        activity.startActivity(intent);
    }

    public void openLink(Activity activity, String placementId, RmListener.Open listener) {
        BidCache.recordBid(Rm.AdUnit.LINK, placementId, BidTier.T4, System.currentTimeMillis());
        if (!isLinkCached(placementId)) {
            if (listener != null) listener.onRmAdFailed(nothingCachedMessage);
            return;
        }
        new LinkOpener(activity, placementId, listener).open();
    }
    //endregion

    //region cache state
    public boolean isLinkCached(String placementId) {
        return AdCache.getInstance().hasLinkAd(placementId);
    }

    public boolean isBannerCached(String placementId) {
        return AdCache.getInstance().hasBannerAd(placementId);
    }

    public boolean isNativeStandardCached(String placementId) {
        // The standard native state reads the fallback entry, while the custom one below reads the
        // native entry.
        return AdCache.getInstance().hasNativeFallbackAd(placementId);
    }

    public boolean isNativeCustomCached(String placementId) {
        return AdCache.getInstance().hasNativeAd(placementId);
    }

    public boolean isInterstitialCached(String placementId) {
        return AdCache.getInstance().hasInterstitialAd(placementId);
    }

    public boolean isInterstitialFallbackCached(String placementId) {
        return AdCache.getInstance().hasInterstitialFallbackAd(placementId);
    }

    public boolean isRewardedVideoCached(String placementId) {
        return AdCache.getInstance().hasRewardedVideoAd(placementId);
    }
    //endregion
}

package rm.com.android.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.GregorianCalendar;
import java.util.List;

import rm.com.android.sdk.util.RmManager;

/**
 * Static entry point of the SDK. Every call is forwarded to the shared RmManager instance, so all
 * settings and cached ads are process-wide rather than tied to a caller.
 */
public class Rm {
  /*
   * Initialize the SDK.
   *
   * @param context An instance of the host app`s Activity object, host app Activity context or the
   *                host app Application context.
   * @param appId The appId value of the host app.
   */
  public static void init(Context context, String appId) {
    // Call this before any other Rm method. Every other method reaches the same RmManager instance
    // that this call sets up with the context and appId.
    RmManager.getInstance().initialize(context, appId);
  }

  /*
   * Set the user's email address.
   *
   * @param email The user's email address.
   */
  public static void setUserEmail(String email) {
    RmManager.getInstance().setEmail(email);
  }

  /*
   * Set the user's gender.
   *
   * @param RMUserGender An enum value representing the host app user's gender. @param MALE or
   *                     FEMALE.
   */
  public static void setUserGender(RMUserGender gender) {
    RmManager.getInstance().setGender(gender);
  }

  public static void setUserPage(String page) {
    RmManager.getInstance().setUserPage(page);
  }

  public static void setUserAgeRangeMax(int max) {
    RmManager.getInstance().setAgeRangeMax(max);
  }

  public static void setUserAgeRangeMin(int min) {
    RmManager.getInstance().setAgeRangeMin(min);
  }

  /*
   * Set the user's birthday.
   *
   * @param calendar The user's birthday.
   */
  public static void setUserBirthday(GregorianCalendar calendar) {
    RmManager.getInstance().setBirthday(calendar);
  }

  /*
   * Set the user's interests.
   *
   * @param interests A list of the user's interests.
   */
  public static void setUserInterests(List<String> interests) {
    RmManager.getInstance().setInterests(interests);
  }

  /*
   * Caches a link.
   *
   * @param placementId Identifier of the placement in the host app.
   * @param cacheListener Listener that will receive callbacks regarding the ad's load performance.
   */
  public static void cacheLink(String placementId, RmListener.Cache cacheListener) {
    // A null placementId or a null listener is passed through to RmManager unchanged. The shorter
    // overloads below depend on that, since they fill the missing arguments with null.
    RmManager.getInstance().loadAd(AdUnit.LINK, placementId, cacheListener);
  }

  public static void cacheLink(String placementId) {
    // Loads with no listener, so the caller gets no callback on success or failure.
    cacheLink(placementId, null);
  }

  public static void cacheLink(RmListener.Cache cacheListener) {
    // Loads with a null placementId. RmManager decides which placement that refers to.
    cacheLink(null, cacheListener);
  }

  public static void cacheLink() {
    cacheLink(null, null);
  }

  /*
   * Caches a rewarded video.
   *
   * @param placementId Identifier of the placement in the host app.
   * @param cacheListener Listener that will receive callbacks regarding the ad's load performance.
   */
  public static void cacheRewardedVideo(String placementId, RmListener.Cache cacheListener) {
    // Same null rules as cacheLink: the overloads below pass null for any argument they omit.
    RmManager.getInstance().loadAd(AdUnit.REWARDED_VIDEO, placementId, cacheListener);
  }

  public static void cacheRewardedVideo(String placementId) {
    cacheRewardedVideo(placementId, null);
  }

  public static void cacheRewardedVideo(RmListener.Cache cacheListener) {
    cacheRewardedVideo(null, cacheListener);
  }

  public static void cacheRewardedVideo() {
    cacheRewardedVideo(null, null);
  }

  /*
   * Caches a banner.
   *
   * @param placementId Identifier of the placement in the host app.
   * @param cacheListener Listener that will receive callbacks regarding the ad's load performance.
   */
  public static void cacheBanner(String placementId, RmListener.Cache cacheListener) {
    // Same null rules as cacheLink: the overloads below pass null for any argument they omit.
    RmManager.getInstance().loadAd(AdUnit.BANNER, placementId, cacheListener);
  }

  public static void cacheBanner(String placementId) {
    cacheBanner(placementId, null);
  }

  public static void cacheBanner(RmListener.Cache cacheListener) {
    cacheBanner(null, cacheListener);
  }

  public static void cacheBanner() {
    cacheBanner(null, null);
  }

  /*
   * Caches an interstitial.
   *
   * @param placementId Identifier of the placement in the host app.
   * @param cacheListener Listener that will receive callbacks regarding the ad's load performance.
   */
  public static void cacheInterstitial(String placementId, RmListener.Cache cacheListener) {
    // Same null rules as cacheLink: the overloads below pass null for any argument they omit.
    RmManager.getInstance().loadAd(AdUnit.INTERSTITIAL, placementId, cacheListener);
  }

  public static void cacheInterstitial(String placementId) {
    cacheInterstitial(placementId, null);
  }

  public static void cacheInterstitial(RmListener.Cache cacheListener) {
    cacheInterstitial(null, cacheListener);
  }

  public static void cacheInterstitial() {
    cacheInterstitial(null, null);
  }

  /*
   * Caches a native ad.
   *
   * @param placementId Identifier of the placement in the host app.
   * @param width An integer value representing the desired ad width.
   * @param height An integer value representing the desired ad height.
   * @param cacheListener Listener that will receive callbacks regarding the ad's load performance.
   */
  public static void cacheNativeStandard(
          String placementId,
          Integer width,
          Integer height,
          RmListener.Cache cacheListener) {
    // Width and height are boxed Integers, so null can be passed and reaches loadNativeAd
    // unchanged.
    RmManager.getInstance()
            .loadNativeAd(Native.NATIVE_AD_STANDARD, placementId, width, height, cacheListener);
  }

  public static void cacheNativeCustom(String placementId, RmListener.Cache cacheListener) {
    // Custom native ads take no size. Width and height are always passed as null here.
    RmManager.getInstance().loadNativeAd(Native.NATIVE_AD_CUSTOM, placementId, null, null, cacheListener);
  }

  public static void cacheNativeStandard(String placementId, Integer width, Integer height) {
    cacheNativeStandard(placementId, width, height, null);
  }

  public static void cacheNativeCustom(String placementId) {
    cacheNativeCustom(placementId, null);
  }

  /**
   * The size-only overloads pass a null placementId, the same as the cache overloads with no id.
   */
  public static void cacheNativeStandard(Integer width, Integer height, RmListener.Cache cacheListener) {
    cacheNativeStandard(null, width, height, cacheListener);
  }

  public static void cacheNativeCustom(RmListener.Cache cacheListener) {
    cacheNativeCustom(null, cacheListener);
  }

  public static void cacheNativeStandard(Integer width, Integer height) {
    cacheNativeStandard(null, width, height, null);
  }

  public static void cacheNativeCustom() {
    cacheNativeCustom(null, null);
  }

  /*
   * Retrieves a previously cached banner, if one has been cached for the specified placement id.
   *
   * @param activity An instance of the host app's Activity object, this is the view
   *                 controller from which the ad displays.
   * @param placementId Identifier of the placement in the host app.
   * @param getListener Listener that will receive callbacks regarding the ad's get performance.
   */
  public static <T> T getBanner(
          Activity activity,
          String placementId,
          RmListener.Get getListener) {
    // T is inferred from the assignment at the call site and is not checked here. A caller that
    // assigns the result to the wrong type gets a ClassCastException at that point.
    return RmManager.getInstance().getAd(activity, AdUnit.BANNER, placementId, getListener);
  }

  public static <T> T getBanner(Activity activity, String placementId) {
    // Retrieves with no listener, so display, dismissal and click events are not reported.
    return getBanner(activity, placementId, null);
  }

  public static <T> T getBanner(Activity activity, RmListener.Get getListener) {
    return getBanner(activity, null, getListener);
  }

  public static <T> T getBanner(Activity activity){
    return getBanner(activity, null, null);
  }

  public static <T> T getBannerNoRefresh(Activity activity, String placementId, RmListener.Get getListener) {
    // Always passes false for the refresh option to getAdWithOptions.
    return RmManager.getInstance().getAdWithOptions(activity, AdUnit.BANNER, placementId, false, getListener);
  }


  /**
   * The refresh flag is forwarded exactly as given, so passing true here does request refresh
   * despite the method name.
   */
  public static <T> T getBannerNoRefresh(Activity activity,  boolean refresh, String placementId) {
    return RmManager.getInstance().getAdWithOptions(activity, AdUnit.BANNER, placementId, refresh, null);
  }

  public static <T> T getBannerNoRefresh(Activity activity, RmListener.Get getListener) {
    // Passes a null placementId, which resolves to the three-argument overload with refresh fixed
    // to false.
    return getBannerNoRefresh(activity, null, getListener);
  }
  public static <T> T getBannerNoRefresh(Activity activity,  boolean refresh) {
    // Passes a null placementId and forwards the caller's refresh flag.
    return getBannerNoRefresh(activity, refresh, null);
  }


  /*
   * Retrieves a previously cached native ad, if one has been cached for the specified placement id.
   *
   * @param activity An instance of the host app's Activity object, this is the view
   *                 controller from which the ad displays.
   * @param placementId Identifier of the placement in the host app.
   * @param getListener Listener that will receive callbacks regarding the ad's get performance.
   */
  public static <T> T getNativeCustom(
          Activity activity, String placementId, RmListener.Get getListener) {
    // Like getBanner, the result type T comes only from the caller's assignment.
    return RmManager.getInstance()
            .getNativeAd(activity, Native.NATIVE_AD_CUSTOM, placementId, getListener);
  }

  public static <T> T getNativeStandard(
          Activity activity, String placementId, RmListener.Get getListener) {
    return RmManager.getInstance()
            .getNativeAd(activity, Native.NATIVE_AD_STANDARD, placementId, getListener);
  }

  public static <T> T getNativeCustom(Activity activity, RmListener.Get getListener) {
    return getNativeCustom(activity, null, getListener);
  }

  public static <T> T getNativeStandard(Activity activity, RmListener.Get getListener) {
    return getNativeStandard(activity, null, getListener);
  }

  public static <T> T getNativeCustom(Activity activity, String placementId) {
    return getNativeCustom(activity, placementId, null);
  }

  public static <T> T getNativeStandard(Activity activity, String placementId) {
    return getNativeStandard(activity, placementId, null);
  }

  public static <T> T getNativeCustom(Activity activity) {
    return getNativeCustom(activity, null, null);
  }

  public static <T> T getNativeStandard(Activity activity) {
    return getNativeStandard(activity, null, null);
  }

  /*
   * Shows a previously cached rewarded video, if one has been cached for the specified placement
   * id.
   *
   * @param activity An instance of the host app's Activity object, this is the view
   *                 controller from which the ad displays.
   * @param placementId Identifier of the placement in the host app.
   * @param showListener Listener that will receive callbacks regarding the ad's show performance.
   */
  public static void showRewardedVideo(
          Activity activity,
          String placementId,
          RmListener.Show showListener) {
    // A null showListener is allowed. The shorter overloads pass null for it and for a missing
    // placementId.
    RmManager.getInstance()
            .showAd(activity, AdUnit.REWARDED_VIDEO, placementId, showListener);
  }

  public static void showRewardedVideo(Activity activity, String placementId) {
    showRewardedVideo(activity, placementId, null);
  }

  public static void showRewardedVideo(Activity activity) {
    showRewardedVideo(activity, null, null);
  }

  /*
   * Shows a previously cached interstitial, if one has been cached for the specified placement
   * id.
   *
   * @param activity An instance of the host app's Activity object, this is the view
   *                 controller from which the ad displays.
   * @param placementId Identifier of the placement in the host app.
   * @param showListener Listener that will receive callbacks regarding the ad's show performance.
   */
  public static void showInterstitial(
          Activity activity,
          String placementId,
          RmListener.Show showListener) {
    // A null showListener is allowed. The shorter overloads pass null for it and for a missing
    // placementId.
    RmManager.getInstance().showAd(activity, AdUnit.INTERSTITIAL, placementId, showListener);
  }

  public static void showInterstitial(Activity activity, String placementId) {
    showInterstitial(activity, placementId, null);
  }

  public static void showInterstitial(Activity activity) {
    showInterstitial(activity, null, null);
  }

  /*
   * Opens a previously cached link, if one has been cached for the specified placement id.
   *
   * @param activity An instance of the host app's Activity object, this is the view
   *                 controller from which the ad displays.
   * @param placementId Identifier of the placement in the host app.
   * @param openListener Listener that will receive callbacks regarding the ad's open performance.
   */
  public static void openLink(
          Activity activity,
          String placementId,
          RmListener.Open openListener) {
    // Links go through RmManager.openLink instead of showAd and report through the Open listener.
    RmManager.getInstance().openLink(activity, placementId, openListener);
  }

  public static void openLink(Activity activity, String placementId) {
    Rm.openLink(activity, placementId, null);
  }

  public static void openLink(Activity activity) {
    Rm.openLink(activity, null, null);
  }

  /*
   * Check whether a link is cached or not.
   *
   * @param placementId Identifier of the placement in the host app.
   *
   * @returns Boolean value of whether or not a link is cached for the targeted id.
   */
  public static boolean isLinkLoaded(String placementId) {
    return RmManager.getInstance().isLinkCached(placementId);
  }

  /*
   * Check whether a banner is cached or not.
   *
   * @param placementId Identifier of the placement in the host app.
   *
   * @returns Boolean value of whether or not a banner is cached for the targeted id.
   */
  public static boolean isBannerLoaded(String placementId) {
    return RmManager.getInstance().isBannerCached(placementId);
  }

  /*
   * Check whether a native standard ad is cached or not.
   *
   * @param placementId Identifier of the placement in the host app.
   *
   * @returns Boolean value of whether or not a native standard ad is cached for the targeted id.
   */
  public static boolean isNativeStandardLoaded(String placementId) {
    return RmManager.getInstance().isNativeStandardCached(placementId);
  }

  /*
   * Check whether a native custom ad is cached or not.
   *
   * @param placementId Identifier of the placement in the host app.
   *
   * @returns Boolean value of whether or not a native custom ad is cached for the targeted id.
   */
  public static boolean isNativeCustomLoaded(String placementId) {
    return RmManager.getInstance().isNativeCustomCached(placementId);
  }

  /*
   * Check whether an interstitial is cached or not.
   *
   * @param placementId Identifier of the placement in the host app.
   *
   * @returns Boolean value of whether or not an interstitial is cached for the targeted id.
   */
  public static boolean isInterstitialLoaded(String placementId) {
    // Returns true when either an image or html interstitial or a video interstitial (the
    // interstitial fallback entry) is cached for this id.
    return RmManager.getInstance().isInterstitialCached(placementId)
            || RmManager.getInstance().isInterstitialFallbackCached(placementId);
  }

  /*
   * Check whether a rewarded video is cached or not.
   *
   * @param placementId Identifier of the placement in the host app.
   *
   * @returns Boolean value of whether or not a rewarded video is cached for the targeted id.
   */
  public static boolean isRewardedVideoLoaded(String placementId) {
    return RmManager.getInstance().isRewardedVideoCached(placementId);
  }

  /*
   * Enum of properties used to describe user gender.
   *
   * @param MALE Represents the male gender.
   * @param FEMALE Represents the female gender.
   */
  public enum RMUserGender {
    /**
     * The string value is stored but nothing in this file reads it.
     */
    FEMALE("female"),
    MALE("male");

    private final String value;

    RMUserGender(String value) {
      this.value = value;
    }
  }

  /*
   * Enum of properties used to describe an ad unit.
   *
   * @param INTERSTITIAL Represents an interstitial ad.
   * @param BANNER Represents a banner ad.
   * @param REWARDED_VIDEO Represents a rewarded video ad.
   * @param LINK Represents a link ad.
   * @param NATIVE Represents a native ad.
   */
  public enum AdUnit {
    INTERSTITIAL("interstitial"),
    BANNER("banner"),
    REWARDED_VIDEO("rewardedVideo"),
    LINK("link"),
    NATIVE("native");

    private final String value;

    AdUnit(String value) {
      this.value = value;
    }

    /**
     * Returns the stored value as written. Nothing is converted at call time.
     */
    public String toCamelCase() {
      return value;
    }
  }

  /*
   * Enum of properties used to describe a native ad.
   *
   * @param NATIVE_AD_STANDARD Represents an html native ad.
   * @param NATIVE_AD_CUSTOM Represents a custom native ad.
   */
  public enum Native {
    /**
     * The standard type maps to "html" and the custom type maps to "json". These strings are what
     * toCamelCase returns.
     */
    NATIVE_AD_STANDARD("html"),
    NATIVE_AD_CUSTOM("json");

    private final String value;

    Native(String value) {
      this.value = value;
    }

    public String toCamelCase() {
      return value;
    }
  }
}

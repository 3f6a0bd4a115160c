/*
 * Hands out an RMNativeAdObject by delegating to the given NativeAdController, which returns null
 * when no usable ad is cached.
 */
package rm.com.android.sdk.ads.nativeAd;

import android.app.Activity;

/**
 * Class used to load native ads
 */
public class NativeAdLoader {

    Activity activity;
    NativeAdController adController;

    public NativeAdLoader(Activity activity, NativeAdController adController) {
        this.activity = activity;
        this.adController = adController;
    }

    public RMNativeAdObject getAdObject(){
        return adController.createAdObject();

    }
}

/*
 * Chooses one fullscreen ad view for an ad id and passes the host screen's events on to it. The
 * constructor checks the cache and builds at most one of three paths: a fallback video view, an
 * image or HTML interstitial (a presenter paired with its view), or a rewarded video view.
 * getView, onConfigurationChanged, handleBack and release then act on whichever path was built.
 * When nothing was built, getView returns null and handleBack returns false.
 */
package rm.com.android.sdk.ads.fullscreen;

import android.app.Activity;
import android.view.View;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.ads.cache.AdCache;

public class AdContainer extends AdCache {

    private InterstitialView interstitialView;
    private VideoAdView fullscreenView;
    private RewardedVideoView rewardedVideoView;
    private InterstitialPresenter interstitialPresenter;
    private String adId;

    public AdContainer(Activity activity, String adId, RmListener.Show listener, Rm.AdUnit type) {
        this.adId =adId;
        if (type == Rm.AdUnit.INTERSTITIAL) {
            // The fallback check runs first, so when both a fallback and a regular interstitial
            // are cached, the video view wins.
            if (hasInterstitialFallback(Rm.AdUnit.INTERSTITIAL, adId)) {
                fullscreenView = new VideoAdView(activity, adId, listener);
            } else if (hasInterstitial(Rm.AdUnit.INTERSTITIAL, adId)) {
                interstitialPresenter = new InterstitialPresenter(activity, adId, listener);
                interstitialView = new InterstitialView(activity, interstitialPresenter);
            }
        } else if (type == Rm.AdUnit.REWARDED_VIDEO) {
            // Rewarded video is built without a cache check; any problem with the model is handled
            // by its presenter.
            rewardedVideoView = new RewardedVideoView(activity, adId, listener);
        }
    }

    public View getView() {
        if (interstitialView != null) {
            // Building the view is what loads the model and creative. A null return here means the
            // presenter has already reported a failure to the listener.
            return interstitialPresenter.buildView(interstitialView);
        } else if (fullscreenView != null) {
            // Playback starts as the view is handed out, so callers should attach the returned
            // view right away.
            fullscreenView.getPresenter().playVideo();
            return fullscreenView;
        } else if (rewardedVideoView != null) {
            rewardedVideoView.getPresenter().playVideo();
            return rewardedVideoView;
        }
        return null;
    }

    /**
     * For image interstitials this rebuilds the layout for the current orientation. Video ads
     * show their end card again if it was up.
     */
    public void onConfigurationChanged() {
        if (interstitialView != null) {
            interstitialView.layoutImage();
        } else if (fullscreenView != null) {
            fullscreenView.getPresenter().onResume();
        } else if (rewardedVideoView != null) {
            rewardedVideoView.getPresenter().onResume();
        }
    }

    public boolean handleBack() {
        // The presenter and the interstitial view are always created together, so testing the
        // presenter picks the same path that getView uses.
        if (interstitialPresenter != null) {
            interstitialPresenter.onDismiss();
            // For interstitials, back is always consumed and the ad is dismissed. Video presenters
            // decide this for themselves.
            return true;
        } else if (fullscreenView != null) {
            return fullscreenView.getPresenter().onBackPressed();
        } else if (rewardedVideoView != null) {
            return rewardedVideoView.getPresenter().onBackPressed();
        }
        return false;
    }

    /**
     * Only video paths have playback to pause; for an interstitial this does nothing.
     */
    public void release() {
        if (fullscreenView != null) {
            fullscreenView.getPresenter().pausePlayback();
        } else if (rewardedVideoView != null) {
            rewardedVideoView.getPresenter().pausePlayback();
        }
    }
}

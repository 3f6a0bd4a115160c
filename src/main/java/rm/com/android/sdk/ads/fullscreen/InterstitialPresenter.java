/*
 * Drives an image or HTML interstitial. It fetches the model from the cache, loads its bitmaps and
 * hands them to an InterstitialView, then serves that view's display, click, dismiss and error
 * callbacks. The model is loaded only when buildView runs. trackImpression, onAdClicked and
 * handleClick read it, so they depend on a successful buildView. Failures go to the listener as
 * onRmAdFailed messages, and dismissal finishes the activity only when it is an RmInterstitial.
 */
package rm.com.android.sdk.ads.fullscreen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.RelativeLayout;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmInterstitial;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.ad.model.InterstitialModel;
import rm.com.android.sdk.cache.click.ClickHandler;
import rm.com.android.sdk.cache.click.ClickWebView.CloseListener;
import rm.com.android.sdk.a.a.report.EventReporter;
import rm.com.android.sdk.ads.cache.AdCache;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.BidCache;
import rm.com.android.sdk.util.BidTier;
import rm.com.android.sdk.util.SdkUtils;

public class InterstitialPresenter extends AdCache {

    private Activity activity;
    private String adId;
    private InterstitialModel model;
    private RmListener.Show listener;
    private InterstitialView view;

    private final String errorNoModel = "Couldn't retrieve Fullscreen Model";
    private final String errorNoCreative = "No Fullscreen creative found";
    private final String errorNoImage = "Couldn't find Fullscreen image";
    private final String errorWebView = "Error while opening Fullscreen Ad on Webview";
    private final String errorReload = "Failed to reload Fullscreen after click";

    public InterstitialPresenter(Activity activity, String adId, RmListener.Show listener) {
        this.activity = activity;
        this.adId = adId;
        this.listener = listener;
    }

    /**
     * Returns the filled-in view, or null on failure; each null return except the last
     * fall-through first reports a failure to the listener. HTML takes priority over images. A
     * model with neither HTML nor both images returns null without any callback.
     */
    public RelativeLayout buildView(InterstitialView view) {
        this.view = view;
        // The cache is read here and not in the constructor, so the model reflects the cache at
        // the moment the view is built.
        model = (InterstitialModel) getModel(Rm.AdUnit.INTERSTITIAL, adId);
        if (model == null) {
            if (listener != null) {
                // This failure is reported with an empty message, unlike the other failure paths.
                listener.onRmAdFailed("");
            }
            return null;
        }

        if (model.getHtml() != null) {
            // A missing close-button image does not fail the ad; the bundled image is used in its
            // place.
            Bitmap close = loadBitmap(activity, model.getCloseButton());
            if (close == null) {
                // fall back to the bundled close button image
                byte[] closeImage = Base64.decode(SdkUtils.closeButtonPng, Base64.DEFAULT);
                close = BitmapFactory.decodeByteArray(closeImage, 0, closeImage.length);
            }
            // The final false tells the MRAID view that this is a fullscreen ad and not an inline
            // one.
            return view.loadCreative(model.getHtml(), adId, close, false);
        } else if (model.getImageLandscape() != null && model.getImagePortrait() != null) {
            String port = model.getImagePortrait();
            String land = model.getImageLandscape();
            String close = model.getCloseButton();

            if (isModelMissing()) return null;

            Bitmap portBitmap = null;
            Bitmap landBitmap = null;
            Bitmap closeBitmap = null;

            if (port != null && land != null) {
                portBitmap = loadBitmap(activity, port);
                landBitmap = loadBitmap(activity, land);
                closeBitmap = loadBitmap(activity, close);
            } else {
                notifyFailed(errorNoImage);
                return null;
            }

            // Both orientation images are required, since layoutImage picks one based on the
            // current orientation. Only the close button may be missing.
            if (portBitmap != null && landBitmap != null) {
                if (closeBitmap == null) {
                    byte[] closeImage = Base64.decode(SdkUtils.closeButtonPng, Base64.DEFAULT);
                    closeBitmap = BitmapFactory.decodeByteArray(closeImage, 0, closeImage.length);
                }

                return view.setImages(portBitmap, landBitmap, closeBitmap);
            } else {
                notifyFailed(errorNoImage);
            }
        }

        return null;
    }

    /**
     * Returns true after reporting a failure: a null model gives the "no model" message, and a
     * model with no image or HTML gives the "no creative" message.
     */
    private boolean isModelMissing() {
        if (model == null) {
            notifyFailed(errorNoModel);
            return true;
        } else if (isModelEmpty()) {
            notifyFailed(errorNoCreative);
            return true;
        }
        return false;
    }

    private boolean isModelEmpty() {
        // The model is empty only when all three are null; a single image on its own does not
        // count as empty.
        return model.getImagePortrait() == null
                && model.getImageLandscape() == null
                && model.getHtml() == null;
    }

    private void notifyFailed(String message) {
        if (listener != null) {
            listener.onRmAdFailed(message);
        }
    }

    /**
     * The listener is told first. The activity is then finished only if it is the SDK's own
     * interstitial activity, so a host activity is left running.
     */
    public void onDismiss() {
        if (listener != null) {
            listener.onRmAdDismissed();
        }

        if (activity instanceof RmInterstitial) {
            activity.finish();
        }
    }

    public void trackImpression() {
        // Two bid tiers, T5 and T6, are recorded with separate clock reads, then an IMPRESSION
        // event is sent. model must be non-null here, so this runs only after buildView has
        // succeeded.
        BidCache.recordBid(Rm.AdUnit.INTERSTITIAL, adId, BidTier.T5, System.currentTimeMillis());
        BidCache.recordBid(Rm.AdUnit.INTERSTITIAL, adId, BidTier.T6, System.currentTimeMillis());
        new EventReporter().reportEvent(activity,  Rm.AdUnit.INTERSTITIAL, adId, model.getFetchId(), AdEventType.IMPRESSION);
    }

    public void onDisplayed() {
        if (listener != null) {
            listener.onRmAdDisplayed();
        }
    }

    public void onAdClicked() {
        // The close listener passed in makes the click handler's own close path go through
        // onDismiss, so the listener is still told and the activity finished.
        new ClickHandler(activity, model.getClickHandler()).handleClickWithListener(Rm.AdUnit.INTERSTITIAL, adId, model.getFetchId(), new CloseListener() {
            @Override
            public void onClose() {
                onDismiss();
            }
        });

        if (listener != null) {
            listener.onRmAdClicked();
        }
    }

    public void handleClick(String url) {
        // The CLICK event is reported before the listener is told and before the URL is opened, so
        // it is sent even if opening the URL fails.
        new EventReporter().reportEvent(activity,  Rm.AdUnit.INTERSTITIAL, adId, model.getFetchId(), AdEventType.CLICK);

        if (listener != null) {
            listener.onRmAdClicked();
        }

        new ClickHandler(activity, model.getClickHandler()).openUrlWithListener(activity, url, adId, new CloseListener() {
            @Override
            public void onClose() {
                onDismiss();
            }
        }, Rm.AdUnit.INTERSTITIAL, model.getFetchId());
    }

    public void onWebViewError(int errorCode, String errorMessage, String failingUrl) {
        // The error code, message and URL are not passed on; the listener always gets the same
        // fixed message.
        notifyFailed(errorWebView);
    }
}

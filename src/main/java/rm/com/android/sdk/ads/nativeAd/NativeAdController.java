/*
 * Looks up the cached NativeModel for one placement through the inherited getModel and checks that
 * it has HTML or a main image URL. If it does, bindView passes its HTML to a bound
 * RMNativeViewStandard, or createAdObject wraps it in an RMNativeAdObject. A missing model or
 * creative goes to the listener's onRmAdFailed instead. Display and click callbacks from the view
 * go to the listener, and clicks also pass through ClickHandler. The model field is replaced on
 * each bindView or createAdObject call, and the click methods read it, so one of those calls must
 * come first.
 */
package rm.com.android.sdk.ads.nativeAd;

import android.app.Activity;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.a.a.report.EventReporter;
import rm.com.android.sdk.ad.model.NativeModel;
import rm.com.android.sdk.ads.cache.AdCache;
import rm.com.android.sdk.cache.click.ClickHandler;
import rm.com.android.sdk.util.AdEventType;

public class NativeAdController extends AdCache {

    /**
     * Key for the cache lookup and for every click and event report.
     */
    String placementId;
    private Activity activity;
    private RMNativeViewStandard view;
    private RmListener.Get listener;
    /**
     * Set by the latest bindView or createAdObject; reportClick and handleClickUrl read its click
     * handler and fetch id.
     */
    private NativeModel model;


    private final String modelMissingError = "Native't retrieve Native Model";
    private final String noCreativeError = "No Native creative found";
    private final String imageMissingError = "Couldn't find Native image";
    private final String webViewError = "Error while opening Native Ad on Webview";
    private final String reloadError = "Failed to reload Native after click";

    /**
     * Creates a controller for the native ad
     */
    public NativeAdController(Activity activity,
                              String placementId, RmListener.Get listener) {
        this.activity = activity;
        this.placementId = placementId;
        this.listener = listener;
    }


    //region get responses from server
    public void bindView(RMNativeViewStandard view) {
        this.view = view;
        model = (NativeModel) getModel(Rm.AdUnit.NATIVE, placementId);

        // validateModel returns true when the ad is unusable; the listener has already been told.
        if (validateModel())
            return;

        // A model with only a main image URL passes validation, but nothing is loaded into the
        // view.
        if (model.getHtml() != null) {
            this.view.loadContent(model.getHtml(), placementId, false);
        }
    }


    public RMNativeAdObject createAdObject() {
        model = (NativeModel) getModel(Rm.AdUnit.NATIVE, placementId);

        // Returns null after notifying the listener, so callers must check the result.
        if (validateModel())
            return null;

        return new RMNativeAdObject(model, placementId, listener);
    }

    /**
     * Returns true when the model is null or has no creative; each case sends its own message to
     * the listener.
     */
    private boolean validateModel() {
        if (model == null) {
            reportError(modelMissingError);
            return true;
        } else if (hasNoCreative()) {
            reportError(noCreativeError);
            return true;
        }
        return false;
    }

    /**
     * A creative counts as present when either HTML or a main image URL exists.
     */
    private boolean hasNoCreative() {
        return model.getHtml() == null &&
                model.getMainImageUrl() == null;
    }

    private void reportError(String error) {
        if (listener != null)
            listener.onRmAdFailed(error);

    }
    //endregion

    //region user actions
    public void reportDisplayed() {
        if (listener != null)
            listener.onRmAdDisplayed();
    }

    /**
     * ClickHandler handles the click first, and the listener is notified only after that returns.
     */
    public void reportClick() {

        ClickHandler clickHandler = new ClickHandler(activity, model.getClickHandler());
        clickHandler.handleClick(Rm.AdUnit.NATIVE, placementId, model.getFetchId());

        if (listener != null)
            listener.onRmAdClicked();
    }


    public void onWebError(int errorCode, String description, String failingUrl) {
    }

    /**
     * Reports the click and starts the handling of the click url
     *
     * @param Url url to open
     */
    public void handleClickUrl(String url) {
        // Unlike reportClick, this path sends the CLICK event itself, notifies the listener, and
        // then opens the given URL through ClickHandler.
        new EventReporter().reportEvent(activity, Rm.AdUnit.NATIVE, placementId, model.getFetchId(), AdEventType.CLICK);
        if (listener != null)
            listener.onRmAdClicked();

        ClickHandler clickHandler = new ClickHandler(activity, model.getClickHandler());
        clickHandler.openUrl(activity, url, placementId, Rm.AdUnit.NATIVE, model.getFetchId());
    }


    //endregion
}

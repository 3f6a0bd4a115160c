package rm.com.android.sdk.ads.nativeAd;

import android.app.Activity;
import android.content.Context;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.a.a.report.EventReporter;
import rm.com.android.sdk.ad.model.NativeModel;
import rm.com.android.sdk.cache.click.ClickHandler;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.BidCache;
import rm.com.android.sdk.util.BidTier;

/**
 * Data Object class for native ad that will be provided to the publisher
 * once an ad has been downloaded.
 *
 * It contains info for what the publisher may need to know,
 * but doesn't require for it to handle the ads
 */
public class RMNativeAdObject {


    //region inner variables
    private final String MODEL_NULL = "Couldn't retrieve Native Ad model from storage";
    private final String placementId;
    private final String callToAction;
    private final String description;
    private final String fetchId;
    private final String iconImageUrl;
    private final String mainImageUrl;
    private final String market;
    private final String title;
    private final String clickHandler;
    private final double ratingStars;
    private final int ratingUsers;
    private final double price;
    private RmListener.Get publisherListener;
    //endregion

    /**
     * Creates a {@link RMNativeAdObject} object
     *
     * @param model             native ad model; if null, the listener is notified of the failure
     * @param placementId       placement of the ad
     * @param publisherListener event listener
     */
    public RMNativeAdObject(NativeModel model, String placementId, RmListener.Get publisherListener) {
        if (model == null) {
            if (publisherListener != null)
                publisherListener.onRmAdFailed(MODEL_NULL);

            // A missing model leaves every number at -1 and every string at null, so callers can
            // tell a failed object from a real one by these values.
            ratingUsers = -1;
            price = -1;
            ratingStars = -1;
            callToAction = null;
            description = null;
            fetchId = null;
            iconImageUrl = null;
            mainImageUrl = null;
            market = null;
            title = null;
            clickHandler = null;
        } else {
            ratingUsers = model.getRatingUsers();
            price = model.getPrice();
            ratingStars = model.getRatingStars();
            callToAction = model.getCallToAction();
            description = model.getDescription();
            fetchId = model.getFetchId();
            iconImageUrl = model.getIconImageUrl();
            mainImageUrl = model.getMainImageUrl();
            market = model.getMarket();
            title = model.getTitle();
            clickHandler = model.getClickHandler();
        }

        // The listener and placement are kept even when the model is null, so the report methods
        // can still run on a failed object.
        this.publisherListener = publisherListener;
        this.placementId = placementId;
    }

    public int getRatingUsers() {
        return ratingUsers;
    }

    public double getPrice() {
        return price;
    }

    public double getRatingStars() {
        return ratingStars;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getDescription() {
        return description;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public String getMarket() {
        return market;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Use this to return an impression to rm server. <code>RMNativeAdObject#reportImpression</code>
     * places an event on the event reporter indicating that the ad has successfully been seen by the user.
     *
     * @param context passed on to the event reporter
     */
    public void reportImpression(Context context) {
        // Both tiers are stamped with the impression time, each with its own
        // System.currentTimeMillis() call, so the two values can differ by a millisecond.
        BidCache.recordBid(Rm.AdUnit.NATIVE, placementId, BidTier.T5, System.currentTimeMillis());
        BidCache.recordBid(Rm.AdUnit.NATIVE, placementId, BidTier.T6, System.currentTimeMillis());

        // On a null-model object fetchId is null here, and the impression event is still sent.
        new EventReporter().reportEvent(context, Rm.AdUnit.NATIVE, placementId, fetchId, AdEventType.IMPRESSION);
        // The listener is notified after the event is queued, and only when one was given.
        if (publisherListener != null)
            publisherListener.onRmAdDisplayed();
    }

    /**
     * Use this to return an click event to rm server. <code>RMNativeAdObject#reportClick</code>
     * hands the click to the click handler and notifies the listener that the ad has been clicked.
     *
     * @param activity used to handle the click
     */
    public void reportClick(final Activity activity) {

        // The local variable hides the field of the same name; the field is the click handler
        // string taken from the model.
        ClickHandler clickHandler = new ClickHandler(activity, this.clickHandler);
        clickHandler.handleClick(Rm.AdUnit.NATIVE, placementId, fetchId);

        // The listener hears of the click after the handler has been started, whatever the handler
        // does with it.
        if (publisherListener != null)
            publisherListener.onRmAdClicked();
    }
}

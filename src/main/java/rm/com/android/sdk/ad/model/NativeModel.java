/*
 * Builds a native ad from a bid response: every field is copied through its setter, then the ad is
 * validated either as html content or as a title-based listing. The html case is checked when html
 * is non-empty. Otherwise the listing case is checked when title is non-empty, and it requires
 * every text field plus non-negative numbers. A response with neither html nor title passes
 * without validation. Failures are reported in the background and rejected with BidException.
 */
package rm.com.android.sdk.ad.model;

import static rm.com.android.sdk.Rm.AdUnit.NATIVE;
import static rm.com.android.sdk.util.JsonUtils.getDouble;
import static rm.com.android.sdk.util.JsonUtils.getInt;
import static rm.com.android.sdk.util.JsonUtils.getString;
import static rm.com.android.sdk.util.SdkUtils.isNullOrEmpty;

import android.text.TextUtils;

import org.json.JSONObject;

import lombok.SneakyThrows;
import rm.com.android.sdk.bid.error.BidException;
import rm.com.android.sdk.util.ErrorReport.ErrorReportBuilder;

public class NativeModel extends AdModel {
    private String clickHandler;
    private String html;
    private double price;
    private String title;
    private int ratingUsers;
    private double ratingStars;
    private String description;
    private String iconImageUrl;
    private String mainImageUrl;
    private String callToAction;
    private String market;
    private final String noMediaMessage = "No image or html was received";


    /**
     * Lets the BidException leave the constructor without a throws clause.
     */
    @SneakyThrows
    public NativeModel(final JSONObject response, String placementId) {
        super(response, placementId);

        // All values are assigned before the checks below, which read them back through the
        // getters.
        setClickHandler(getString(response, "clickHandler"));
        setHtml(getString(response, "html"));
        setPrice(getDouble(response, "price"));
        setTitle(getString(response, "title"));
        setMarket(getString(response, "market"));
        setRatingUsers(getInt(response, "ratingUsers"));
        setDescription(getString(response, "description"));
        setRatingStars(getDouble(response, "ratingStars"));
        setIconImageUrl(getString(response, "iconImageUrl"));
        setMainImageUrl(getString(response, "mainImageUrl"));
        setCallToAction(getString(response, "callToAction"));

        // Which validation runs depends on the field values, not on which keys are present:
        // non-empty html selects the html check.
        if (!TextUtils.isEmpty(html)) {
            if (isNullOrEmpty(getHtml())) {
                new ErrorReportBuilder(new Exception())
                        .setAdUnit(NATIVE)
                        .setLocation("createModelVideo")
                        .setPlacementId(placementId)
                        .build()
                        .sendInBackground();
                throw new BidException(noMediaMessage);
            }

        } else if (!TextUtils.isEmpty(title)) {

            // Every text field must be non-empty and price, ratingUsers and ratingStars must not
            // be negative; zero is allowed. Example: price 0, ratingStars 4.5 and ratingUsers 120
            // pass, but ratingStars -1 fails the whole ad.
            if (getPrice() < 0 || isNullOrEmpty(getTitle()) || isNullOrEmpty(getMarket()) ||
                    getRatingUsers() < 0 || isNullOrEmpty(getDescription()) ||
                    getRatingStars() < 0 || isNullOrEmpty(getIconImageUrl()) ||
                    isNullOrEmpty(getMainImageUrl()) || isNullOrEmpty(getCallToAction())) {

                new ErrorReportBuilder(new Exception())
                        .setAdUnit(NATIVE)
                        .setLocation("createModelVideo")
                        .setPlacementId(placementId)
                        .build()
                        .sendInBackground();
                throw new BidException(noMediaMessage);
            }
        }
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

    public String getFetchId() {
        return fetchId;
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

    public String getClickHandler() {
        return clickHandler;
    }

    public String getHtml() {
        return html;
    }

    /**
     * The setters are public, so values can be replaced after construction without the
     * constructor's checks running again.
     */
    public void setRatingUsers(int ratingUsers) {
        this.ratingUsers = ratingUsers;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setRatingStars(double ratingStars) {
        this.ratingStars = ratingStars;
    }



    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIconImageUrl(String iconImageUrl) {
        this.iconImageUrl = iconImageUrl;
    }

    public void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setClickHandler(String clickHandler) {
        this.clickHandler = clickHandler;
    }
    public void setHtml(String html) {
        this.html = html;
    }
}

/*
 * Builds a banner ad from a bid response: the base class checks the ids, then the image, html and
 * click handler are read. A banner with neither image nor html is reported with the campaign id
 * and rejected with BidException.
 */
package rm.com.android.sdk.ad.model;

import static rm.com.android.sdk.Rm.AdUnit.BANNER;
import static rm.com.android.sdk.util.JsonUtils.getString;

import android.text.TextUtils;

import org.json.JSONObject;

import lombok.SneakyThrows;
import rm.com.android.sdk.bid.error.BidException;
import rm.com.android.sdk.util.ErrorReport.ErrorReportBuilder;

public final class BannerModel extends AdModel {
    private final String image;
    private final String html;
    private final String clickHandler;
    private final String placementId;
    /**
     * Text of the BidException thrown when neither image nor html is present.
     */
    private final String noMediaMessage = "No image or html was received";

    /**
     * Lets the BidException leave the constructor without a throws clause, as in the other models.
     */
    @SneakyThrows
    public BannerModel(final JSONObject response, String placementId) {
        super(response, placementId);
        image = getString(response, "image");
        html = getString(response, "html");
        clickHandler = getString(response, "clickHandler");
        this.placementId = placementId;

        // One media source is enough: image "" with html "<div>" passes, while both empty (or
        // null, which TextUtils.isEmpty also treats as empty) fails.
        if (TextUtils.isEmpty(image) && TextUtils.isEmpty(html)) {
            // The campaign id is only attached here, because super has already confirmed it is
            // present.
            new ErrorReportBuilder(new Exception())
                    .setAdUnit(BANNER)
                    .setLocation("createModelFromJson4")
                    .setPlacementId(placementId)
                    .setCampaignId(campaignId)
                    .build()
                    .sendInBackground();
            throw new BidException(noMediaMessage);
        }
    }
    public String getImage() {
        return image;
    }
    public String getHtml() {
        return html;
    }
    public String getFetchId() {
        return fetchId;
    }
    public String getClickHandler() {
        return clickHandler;
    }
}

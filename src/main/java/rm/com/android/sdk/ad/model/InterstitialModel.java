/*
 * Builds an interstitial ad from a bid response, choosing html or image content based on which
 * keys are present. The html case also reads the click handler and close button. The image case
 * reads both orientations and the close button. Either case is reported and rejected with
 * BidException when its media values are empty.
 */
package rm.com.android.sdk.ad.model;

import static rm.com.android.sdk.Rm.AdUnit.INTERSTITIAL;
import static rm.com.android.sdk.util.JsonUtils.getString;

import android.text.TextUtils;

import org.json.JSONObject;

import lombok.SneakyThrows;
import rm.com.android.sdk.bid.error.BidException;
import rm.com.android.sdk.util.ErrorReport.ErrorReportBuilder;

public class InterstitialModel extends AdModel {
    /**
     * Fields start as null and stay null for whichever branch is not taken.
     */
    private String html = null;
    private String imagePortrait = null;
    private String imageLandscape = null;
    private String closeButton = null;
    private String clickHandler = null;
    private String placementId;
    private final String noMediaMessage = "No image or html was received";

    @SneakyThrows
    public InterstitialModel(final JSONObject response, String placementId) {
        super(response, placementId);
        // The html key takes priority: if the response has html as well as image keys, the images
        // are never read and stay null.
        if (response.has("html")) {
            clickHandler = getString(response, "clickHandler");
            html = getString(response, "html");
            closeButton = getString(response, "closeButton");
           // The key can be present but empty; that counts as no media.
           if(TextUtils.isEmpty(html)) {
               new ErrorReportBuilder(new Exception())
                       .setAdUnit(INTERSTITIAL)
                       .setLocation("createModelFromJsonhtml")
                       .setPlacementId(placementId)
                       .build()
                       .sendInBackground();
               throw new BidException(noMediaMessage);
           }
        } else if (response.has("imageLandscape") || response.has("imagePortrait")) {
            imagePortrait = getString(response, "imagePortrait");
            imageLandscape = getString(response, "imageLandscape");
            closeButton = getString(response, "closeButton");

            // One non-empty orientation is enough: landscape "" with portrait "p.png" passes. The
            // location string below has both image values appended to it.
            if(TextUtils.isEmpty(imageLandscape) && TextUtils.isEmpty(imagePortrait)) {
                new ErrorReportBuilder(new Exception())
                        .setAdUnit(INTERSTITIAL)
                        .setLocation("createModelFromJson2" + imageLandscape + imagePortrait)
                        .setPlacementId(placementId)
                        .build()
                        .sendInBackground();
                throw new BidException(noMediaMessage);
            }
        }
        this.placementId = placementId;
    }
    public String getImagePortrait() {
        return imagePortrait;
    }
    public String getImageLandscape() {
        return imageLandscape;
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

    public String getCloseButton() {
        return closeButton;
    }
}

/*
 * Base of the ad models: it reads fetchId and campaignId from a bid response and rejects the
 * response when either is null or empty. Every subclass here calls this constructor first, so
 * their own checks run only after both ids have passed.
 */
package rm.com.android.sdk.ad.model;

import static rm.com.android.sdk.util.JsonUtils.getString;
import static rm.com.android.sdk.util.SdkUtils.isNullOrEmpty;

import org.json.JSONObject;

import lombok.SneakyThrows;
import rm.com.android.sdk.bid.error.BidException;
import rm.com.android.sdk.util.ErrorReport.ErrorReportBuilder;

public class AdModel {
    protected final String fetchId;
    protected final String campaignId;
    /**
     * Message of the BidException thrown when the ids are missing; VideoModel reuses it for its
     * own required fields.
     */
    protected final String notReceived = "Not received";

    @SneakyThrows
    public AdModel(final JSONObject response, String placementId) {
        fetchId = getString(response, "fetchId");
        campaignId = getString(response, "campaignId");

        // The error report is sent before the throw so the failure is still reported, even though
        // construction then aborts.
        if (isNullOrEmpty(fetchId) || isNullOrEmpty(campaignId)) {
            new ErrorReportBuilder(new Exception())
                    .setPlacementId(placementId)
                    .setLocation("adModel")
                    .build()
                    .sendInBackground();
            throw new BidException(notReceived);
        }
    }
}

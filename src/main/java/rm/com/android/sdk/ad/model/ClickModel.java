/*
 * Reads a click response: it keeps the ids checked by the base class and the click handler,
 * falling back to "browser" when the response has no clickHandler key.
 */
package rm.com.android.sdk.ad.model;

import static rm.com.android.sdk.util.JsonUtils.getString;

import org.json.JSONObject;

public class ClickModel extends AdModel {
    private final String clickHandler;
    private final String placementId;

    public ClickModel(final JSONObject response, String placementId) {
        super(response, placementId);

        // This tests only whether the key exists; a key that is present but has an empty value
        // keeps whatever getString returns, not "browser".
        if (!response.has("clickHandler")) {
            this.clickHandler = "browser";
        } else {
            clickHandler = getString(response, "clickHandler");
        }
        this.placementId = placementId;
    }

    public String getFetchId() {
        return fetchId;
    }

    public String getClickHandler() {
        return clickHandler;
    }
}

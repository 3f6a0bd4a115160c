/*
 * Video ad that also carries a pre-roll and a post-roll message, read after VideoModel has
 * validated the video and images. Neither message is checked, so either can be empty without
 * rejecting the ad.
 */
package rm.com.android.sdk.ad.model;

import static rm.com.android.sdk.util.JsonUtils.getString;

import org.json.JSONObject;

public class VideoMessageModel extends VideoModel {
    private String preRollMessage;
    private String postRollMessage;

    public VideoMessageModel(final JSONObject response, String placementId) {
        super(response, placementId);
        preRollMessage = getString(response, "preRollMessage");
        postRollMessage = getString(response, "postRollMessage");
    }

    public String getPreRollMessage() {
        return preRollMessage;
    }

    public String getPostRollMessage() {
        return postRollMessage;
    }
}

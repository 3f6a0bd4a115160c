/*
 * Builds a video ad from a bid response: the ids are checked by the base class, then the skip
 * time, image and video URLs, player assets, click handler and optional VAST trackers are read. A
 * response missing the video or either image orientation is reported in the background and
 * rejected with BidException("Not received"). The remaining assets are not validated.
 */
package rm.com.android.sdk.ad.model;

import static rm.com.android.sdk.Rm.AdUnit.REWARDED_VIDEO;
import static rm.com.android.sdk.util.JsonUtils.getInt;
import static rm.com.android.sdk.util.JsonUtils.getJson;
import static rm.com.android.sdk.util.JsonUtils.getString;
import static rm.com.android.sdk.util.SdkUtils.isNullOrEmpty;

import org.json.JSONObject;

import lombok.SneakyThrows;
import rm.com.android.sdk.bid.error.BidException;
import rm.com.android.sdk.util.ErrorReport.ErrorReportBuilder;

/**
 * The asset fields are protected so subclasses such as VideoMessageModel can read them directly.
 */
public class VideoModel extends AdModel {
    protected final String video;
    protected final String closeButton;
    protected final String imageLandscape;
    protected final String imagePortrait;
    protected final String clickHandler;
    protected final String placementId;
    protected final String sliderColor;
    protected final String sliderBackground;
    protected final String replayButton;
    protected final String soundOn;
    protected final String soundOff;
    private VastTrackers vast;
    /**
     * Set once from the response; it has no setter.
     */
    private int videoSkipTime;

    @SneakyThrows
    public VideoModel(final JSONObject response, String placementId) {
        super(response, placementId);
        // Read before the required-field check, so an invalid response is still fully parsed
        // before it is rejected.
        videoSkipTime = getInt(response, "videoSkipTime");
        this.placementId = placementId;

        imagePortrait = getString(response, "imagePortrait");
        imageLandscape = getString(response, "imageLandscape");
        video = getString(response, "video");
        sliderBackground = getString(response, "sliderBackground");
        sliderColor = getString(response, "sliderColor");
        closeButton = getString(response, "closeButton");
        replayButton = getString(response, "replayButton");
        soundOn = getString(response, "soundOn");
        soundOff = getString(response, "soundOff");
        clickHandler = getString(response, "clickHandler");
        // VAST data is optional: without a vast object, vast stays null and getVast returns null,
        // so callers must check for it.
        JSONObject vastObject = getJson(response, "vast");
        if(vastObject != null) {
            vast = new VastTrackers(vastObject);
        }

        // All three values are required, unlike interstitials, where either image orientation is
        // enough; for example, a valid video with an empty imagePortrait is rejected.
        if (isNullOrEmpty(video) || isNullOrEmpty(imagePortrait) || isNullOrEmpty(imageLandscape)) {
            new ErrorReportBuilder(new Exception())
                    .setAdUnit(REWARDED_VIDEO)
                    .setLocation("createModelVideo")
                    .setPlacementId(placementId)
                    .build()
                    .sendInBackground();
            throw new BidException(notReceived);
        }
    }
    public String getImagePortrait() {
        return imagePortrait;
    }
    public String getImageLandscape() {
        return imageLandscape;
    }
    public String getFetchId() {
        return fetchId;
    }
    public String getPlacementId() {
        return placementId;
    }

    public String getClickHandler() {
        return clickHandler;
    }

    public String getCloseButton() {
        return closeButton;
    }

    public String getVideo() {
        return video;
    }
    public String getSliderColor() {
        return sliderColor;
    }
    public String getSliderBackground() {
        return sliderBackground;
    }

    public String getReplayButton() {
        return replayButton;
    }
    public String getSoundOn() {
        return soundOn;
    }

    public String getSoundOff() {
        return soundOff;
    }
    public int getVideoSkipTime() {
        return videoSkipTime;
    }

    /**
     * This can return null when the response had no vast object.
     */
    public VastTrackers getVast() {
        return vast;
    }
}

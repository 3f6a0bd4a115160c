/*
 * Rewarded-video view built on VideoAdView. It substitutes a RewardedVideoPresenter for the base
 * presenter and sends each user action to it: close, download, sound, tap, replay and companion.
 * It also keeps a typed copy of the model when it carries pre-roll or post-roll messages, and
 * clears the background after the base views are built.
 */
package rm.com.android.sdk.ads.fullscreen;

import android.app.Activity;
import android.graphics.Color;

import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.ad.model.VideoMessageModel;
import rm.com.android.sdk.ad.model.VideoModel;

public class RewardedVideoView extends VideoAdView {

    private RewardedVideoPresenter rewardedPresenter;
    private VideoMessageModel messageModel;

    public final String watchLabel = "WATCH";
    public final String noThanksLabel = "No, thanks";
    public final String okLabel = "OK";

    public RewardedVideoView(Activity activity, String adId, RmListener.Show listener) {
        super(activity, adId, listener);
    }

    @Override
    protected void createPresenter(String adId, RmListener.Show listener) {
        // Called from the superclass constructor, so rewardedPresenter is assigned before this
        // class's field initialisers run; rewardedPresenter has no initialiser, so the value is
        // kept.
        rewardedPresenter = new RewardedVideoPresenter(activity, this, adId, listener);
    }

    @Override
    protected void loadBitmaps(VideoPresenter presenter) {
        // Ignores the argument and always uses rewardedPresenter.
        super.loadBitmaps(rewardedPresenter);
    }

    @Override
    protected void onCloseClick() {
        // Close goes through the rewarded presenter, so any post-roll dialog and reward logic
        // apply.
        rewardedPresenter.onCloseClick();
    }

    @Override
    protected void onDownloadClick() {
        rewardedPresenter.handleClick();
    }

    @Override
    protected void onSoundClick() {
        rewardedPresenter.onSoundToggle();
    }

    @Override
    protected void onVideoTap() {
        rewardedPresenter.onPlayPause();
    }

    @Override
    protected void onReplayClick() {
        rewardedPresenter.replay();
    }

    @Override
    protected void onCompanionClick() {
        rewardedPresenter.onCompanionClick();
    }

    @Override
    public VideoPresenter getPresenter() {
        return rewardedPresenter;
    }

    @Override
    public void setVideoModel(VideoModel model) {
        super.setVideoModel(model);
        // Only a VideoMessageModel is kept here; any other model leaves messageModel unchanged.
        if (model instanceof VideoMessageModel) {
            messageModel = (VideoMessageModel) model;
        }
    }

    @Override
    protected void buildViews() {
        super.buildViews();

        // This runs after the superclass has built its views, replacing whatever background colour
        // it set with transparent.
        setBackgroundColor(Color.TRANSPARENT);

    }
}

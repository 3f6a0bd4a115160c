package rm.com.android.sdk.ads.fullscreen;

import android.app.Activity;
import android.graphics.Color;

import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.ad.model.VideoMessageModel;
import rm.com.android.sdk.ad.model.VideoModel;

/**
 * Sends every control event to its own RewardedVideoPresenter instead of the base presenter.
 */
public class RewardedVideoView extends VideoAdView {

    private rm.com.android.sdk.ads.fullscreen.RewardedVideoPresenter presenter2;
    private VideoMessageModel videoModel3;

    public final String watchLabel = "WATCH";
    public final String noThanksLabel = "No, thanks";
    public final String okLabel = "OK";

    public RewardedVideoView(Activity activity, String adId, RmListener.Show listener) {
        super(activity, adId, listener);
    }

    @Override
    protected void createPresenter(String adId, RmListener.Show listener) {
        // Called from the superclass constructor, so presenter2 is assigned before this class's
        // field initialisers run; presenter2 has no initialiser, so the value is kept.
        presenter2 = new rm.com.android.sdk.ads.fullscreen.RewardedVideoPresenter(activity, this, adId, listener);
    }

    @Override
    protected void loadBitmaps(VideoPresenter presenter) {
        // Ignores the argument and always uses presenter2.
        super.loadBitmaps(presenter2);
    }

    @Override
    protected void onCloseClick() {
        presenter2.onCloseClick();
    }

    @Override
    protected void onDownloadClick() {
        presenter2.handleClick();
    }

    @Override
    protected void onSoundClick() {
        presenter2.onSoundToggle();
    }

    @Override
    protected void onVideoTap() {
        presenter2.onPlayPause();
    }

    @Override
    protected void onReplayClick() {
        presenter2.replay();
    }

    @Override
    protected void onCompanionClick() {
        presenter2.onCompanionClick();
    }

    @Override
    public VideoPresenter getPresenter() {
        return presenter2;
    }

    @Override
    public void setVideoModel(VideoModel model) {
        super.setVideoModel(model);
        if (model instanceof VideoMessageModel) {
            videoModel3 = (VideoMessageModel) model;
        }
    }

    @Override
    protected void buildViews() {
        super.buildViews();

        // Transparent so the pre-roll dialog is not covered by the video background while the view
        // is hidden.
        setBackgroundColor(Color.TRANSPARENT);

    }
}

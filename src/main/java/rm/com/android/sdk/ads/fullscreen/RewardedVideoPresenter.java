/*
 * Rewarded-video presenter that wraps the shared video flow with optional pre-roll and post-roll
 * dialogs and a reward callback. It loads and checks a VideoModel; only a VideoMessageModel
 * enables playback, and a failed check finishes the activity. Before the first play, a pre-roll
 * message hides the view behind a Watch or No thanks dialog. On close, a post-roll message pauses
 * playback and shows an OK dialog. OK, or cancelling that dialog, grants the reward; declining or
 * cancelling the pre-roll does not. Replays skip both dialogs.
 */
package rm.com.android.sdk.ads.fullscreen;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.ad.model.VideoMessageModel;
import rm.com.android.sdk.ad.model.VideoModel;
import rm.com.android.sdk.util.MessageDialog;
import rm.com.android.sdk.util.RmLog;

public class RewardedVideoPresenter extends VideoPresenter implements DialogInterface.OnCancelListener {

    private VideoMessageModel messageModel;
    private RewardedVideoView view;
    private MessageDialog watchDialog;
    private MessageDialog okDialog;

    private RmListener.ShowRewardedVideo rewardListener;
    View.OnClickListener onOkClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RmLog.debug("ok post dialog");
            // Confirming the post-roll message is the path that grants the reward.
            dismiss(true);
        }
    };
    View.OnClickListener onCloseClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RmLog.debug("close pre dialog");
            // Declining the pre-roll closes the ad without a reward.
            dismiss(false);
        }
    };
    View.OnClickListener onWatchClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RmLog.debug("watch pre dialog");
            // The view was hidden while the dialog was up, so it is shown again before playback
            // starts.
            RewardedVideoPresenter.this.view.setVisibility(View.VISIBLE);
            startPlayback();
        }
    };

    public RewardedVideoPresenter(Activity activity, RewardedVideoView view, String adId, RmListener.Show listener) {
        super(activity, view, adId, listener);
        this.view = view;
        // messageModel is still null here, because this field is assigned only after the superclass
        // constructor returns.
        this.view.setVideoModel(messageModel);

        if (listener instanceof RmListener.ShowRewardedVideo) {
            rewardListener = (RmListener.ShowRewardedVideo) listener;
        }
    }

    @Override
    protected void loadVideoModel() {
        videoModel = (VideoModel) getModel(Rm.AdUnit.REWARDED_VIDEO, adId);
        // validateModel returns true when the model is unusable, and it has already reported the
        // failure by then.
        if (validateModel()) {
            activity.finish();
            return;
        }

        // A plain VideoModel leaves messageModel null, so playVideo and onCloseClick do nothing
        // for it.
        if (videoModel instanceof VideoMessageModel) {
            messageModel = (VideoMessageModel) videoModel;
        }
    }

    @Override
    public void playVideo() {
        if (messageModel == null) return;

        // The pre-roll appears only before the first play. A replay goes straight to the
        // superclass playback.
        if (messageModel.getPreRollMessage() != null && !replaying) {
            view.setVisibility(View.INVISIBLE);
            // This presenter is the cancel listener, so dismissing the dialog with back or an
            // outside tap is handled in onCancel.
            watchDialog = new MessageDialog(activity, null, messageModel.getPreRollMessage(), "WATCH", "No, thanks", onWatchClick, onCloseClick, this);
            watchDialog.show();
        } else {
            super.playVideo();
        }
    }

    @Override
    public void onCloseClick() {
        // Nothing played without a message model, and the activity is already finishing.
        if (messageModel == null) return;
        // The OK dialog has no negative button, so once it is shown every exit from it grants the
        // reward.
        if (messageModel.getPostRollMessage() != null && !replaying) {
            view.getVideoView().pause();
            view.setVisibility(View.INVISIBLE);
            okDialog = new MessageDialog(activity, null, messageModel.getPostRollMessage(), "OK", null, onOkClick, null, this);
            okDialog.show();
        } else {
            super.onCloseClick();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed and treated exactly like the close button.
        onCloseClick();
        return true;
    }

    @Override
    protected boolean updateReplayVisibility(int currentPosition) {
        // During a replay the close button is shown and true is returned; otherwise false, and
        // nothing is shown.
        if (replaying) {
            adView.showCloseButton();

            return true;
        }
        return false;
    }

    private void startPlayback() {
        // Calls the superclass playVideo directly, skipping the pre-roll check in this class's
        // override.
        super.playVideo();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The two dialogs are told apart by identity. Cancelling the pre-roll gives no reward;
        // cancelling the post-roll gives the reward.
        if (dialog == watchDialog) {
            dismiss(false);
        } else if (dialog == okDialog) {
            dismiss(true);
        }
    }

    @Override
    protected void dismiss(boolean shouldReward) {
        // The reward callback fires only if the host passed a ShowRewardedVideo listener. Without
        // one, even a rewarding dismiss goes through the superclass path. When it does fire, the
        // activity is finished here instead of through super.dismiss.
        if (shouldReward && rewardListener != null) {
            rewardListener.onRmRewardedVideoCompleted();
            activity.finish();
        } else {
            super.dismiss(shouldReward);
        }
    }

    /**
     * Returns true on failure. A null model gives the "no model" message, and a model with any
     * required field missing gives the "no creative" message.
     */
    private boolean validateModel() {
        if (videoModel == null) {
            onAdFailed("Couldn't retrieve Video Model");
            return true;
        } else if (isIncompleteModel()) {
            onAdFailed("No Video creative found");
            return true;
        }
        return false;
    }

    private boolean isIncompleteModel() {
        // All twelve fields are required: a single null among them makes the model incomplete.
        return videoModel.getImageLandscape() == null
                || videoModel.getImagePortrait() == null
                || videoModel.getVideo() == null
                || videoModel.getFetchId() == null
                || videoModel.getCloseButton() == null
                || videoModel.getClickHandler() == null
                || videoModel.getReplayButton() == null
                || videoModel.getSliderBackground() == null
                || videoModel.getSoundOn() == null
                || videoModel.getSoundOff() == null
                || videoModel.getPlacementId() == null
                || videoModel.getVast() == null;
    }
}

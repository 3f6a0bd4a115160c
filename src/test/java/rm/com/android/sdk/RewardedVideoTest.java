/*
 * Covers rewarded video: a pre-roll dialog to watch or decline, playback, a post-roll dialog on
 * back, and when the completed callback fires. The private show caches and shows a placement and
 * builds RmInterstitial from the intent it started. Dialogs are taken from Robolectric's
 * latest-dialog record and their buttons pressed by label. The reward follows the post-roll,
 * whether it is confirmed or cancelled, and is never given when the pre-roll is declined or
 * cancelled.
 */
package rm.com.android.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import rm.com.android.sdk.ads.fullscreen.RewardedVideoView;
import rm.com.android.sdk.network.AdCache;

public class RewardedVideoTest extends SdkTestSupport {

    private RmInterstitial show(String placementId, Heard show) {
        Heard cache = new Heard();
        Rm.cacheRewardedVideo(placementId, cache);
        await(() -> cache.has("received"));
        assertTrue(Rm.isRewardedVideoLoaded(placementId));
        Rm.showRewardedVideo(activity, placementId, show);
        return Robolectric.buildActivity(RmInterstitial.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void watchingToTheEndEarnsTheReward() {
        Heard show = new Heard();
        RmInterstitial interstitial = show("rewarded-1", show);
        RewardedVideoView view = (RewardedVideoView) InterstitialTest.content(interstitial);
        // The video view stays invisible while the pre-roll dialog is up and becomes visible only
        // after WATCH is pressed.
        assertTrue(view.getVisibility() == View.INVISIBLE);

        Dialog preRoll = ShadowDialog.getLatestDialog();
        clickButton(preRoll, "WATCH");
        assertFalse(preRoll.isShowing());
        assertTrue(view.getVisibility() == View.VISIBLE);
        // Robolectric never prepares media, so the prepared listener is fired by hand before the
        // start pixel is awaited.
        shadowOf(view.getVideoView()).getOnPreparedListener().onPrepared(new MediaPlayer());
        await(() -> server.paths("/pixel/rewarded-1/start").size() == 1);

        // Back during playback opens a second dialog instead of closing, and completed is withheld
        // until OK is pressed there.
        interstitial.onBackPressed();
        Dialog postRoll = ShadowDialog.getLatestDialog();
        assertTrue(postRoll != preRoll && postRoll.isShowing());
        assertFalse(show.has("completed"));
        clickButton(postRoll, "OK");
        assertTrue(show.has("completed"));
        assertTrue(interstitial.isFinishing());
    }

    @Test
    public void anUnusableModelFailsAndBackDoesNothing() {
        // A null model under the placement makes the activity report failure and finish during
        // setup; a later back press must not report a dismissal.
        AdCache.getInstance().putRewardedVideoAd("rewarded-broken", null);
        Heard show = new Heard();
        Rm.showRewardedVideo(activity, "rewarded-broken", show);
        RmInterstitial interstitial = Robolectric.buildActivity(RmInterstitial.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(show.has("failed:Couldn't retrieve Video Model"));
        assertTrue(interstitial.isFinishing());
        interstitial.onBackPressed();
        assertFalse(show.has("dismissed"));
    }

    @Test
    public void decliningThePreRollDismissesWithoutReward() {
        Heard show = new Heard();
        RmInterstitial interstitial = show("rewarded-2", show);
        // Declining finishes the activity and reports a dismissal but no reward.
        clickButton(ShadowDialog.getLatestDialog(), "No, thanks");
        assertTrue(show.has("dismissed"));
        assertFalse(show.has("completed"));
        assertTrue(interstitial.isFinishing());
    }

    @Test
    public void cancellingThePostRollStillRewardsButCancellingThePreRollDoesNot() {
        Heard declined = new Heard();
        show("rewarded-3", declined);
        // Cancelling the pre-roll dismisses only after the main looper runs, so the dismissal is
        // awaited.
        ShadowDialog.getLatestDialog().cancel();
        await(() -> declined.has("dismissed"));
        assertFalse(declined.has("completed"));

        Heard watched = new Heard();
        RmInterstitial interstitial = show("rewarded-4", watched);
        clickButton(ShadowDialog.getLatestDialog(), "WATCH");
        interstitial.onBackPressed();
        // After WATCH, back opens the post-roll; cancelling it still ends in completed.
        ShadowDialog.getLatestDialog().cancel();
        await(() -> watched.has("completed"));
    }
}

/*
 * Runs the video ad. It loads the cached VideoModel for the ad id, plays its cached file in the
 * view's VideoView, drives the progress bar and the auto-hiding controls with two CountDownTimers,
 * and switches to a companion end card on completion, close or back. Playback begins only in the
 * OnPrepared callback, which also captures the MediaPlayer that sound toggling and
 * position-stamped reports depend on. Boolean flags shared across callbacks decide which path each
 * user action takes, so close and back first show the end card and only a second press dismisses
 * the activity. Each tracked event fires its VAST pixels and is reported through EventReporter.
 */
package rm.com.android.sdk.ads.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.widget.VideoView;

import java.util.ArrayList;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.ads.cache.AdCache;
import rm.com.android.sdk.ad.model.VideoModel;
import rm.com.android.sdk.cache.AdDownloader;
import rm.com.android.sdk.cache.click.ClickHandler;
import rm.com.android.sdk.cache.click.ClickWebView;
import rm.com.android.sdk.a.a.report.EventReporter;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.RmLog;

/**
 * VideoPresenter
 * <p/>
 * Video ad logic.
 *
 */
public class VideoPresenter extends AdCache implements ClickWebView.CloseListener {
    protected Activity activity;
    protected VideoAdView adView;
    protected String adId;
    private RmListener.Show listener;

    /**
     * Captured in onPrepared and cleared by replay. While it is null, sound toggling does nothing
     * and trackEvent sends pixels but skips the reported event.
     */
    private MediaPlayer mediaPlayer;
    /**
     * progressTimer ticks once a second to move the progress bar and check quartiles;
     * controlsTimer hides the controls 1.5 s after they are shown.
     */
    private CountDownTimer progressTimer;
    private CountDownTimer controlsTimer;

    protected VideoModel videoModel;

    private boolean controlsVisible; // Track whether controls are visible
    private boolean soundOn; // Track sound state

    protected boolean replaying; // Keep track of when replaying
    protected boolean endCardShown; // Keep track of when showing companion ad
    /**
     * The quartile flags are only ever set, never cleared, so each quartile is reported at most
     * once per presenter, replays included.
     */
    private boolean firstQuartileSent; // Keep track of VAST quartile events
    private boolean midpointSent;
    private boolean thirdQuartileSent;
    private boolean clicked; // Keep track of CTA clicked
    private boolean clickTracked; // Keep track of click tracking
    private boolean paused; // Keep track of when video is paused

    /**
     * Position and duration are milliseconds from the player, and the quarter marks are recomputed
     * on each startPlayback.
     */
    private int pausePosition; // Keep track of video position when paused
    private int duration; // Keep track of video duration for progress tracking
    private int quarterDuration; // Keep track of VAST quartile events
    private int halfDuration;
    private int threeQuarterDuration;

    public final String noVideoModelMessage = "Couldn't retrieve Video Model";
    public final String noCreativeMessage = "No Video creative found";

    /**
     * These names double as case labels in trackEvent and sendEvent. Being final fields with
     * literal values makes them compile-time constants, which Java requires for a switch on
     * String.
     */
    private final String creativeViewEvent = "creativeView";
    private final String startEvent = "start";
    private final String midpointEvent = "midpoint";
    private final String firstQuartileEvent = "firstQuartile";
    private final String thirdQuartileEvent = "thirdQuartile";
    private final String completeEvent = "complete";
    private final String muteEvent = "mute";
    private final String unmuteEvent = "unmute";
    private final String resumeEvent = "resume";
    private final String closeEvent = "close";
    private final String clickEvent = "click";
    private final String impressionEvent = "impression";
    private final String companionCreativeViewEvent = "companionCreativeView";
    private final String errorEvent = "error";

    public VideoPresenter(Activity activity, VideoAdView adView, String adId, RmListener.Show listener) {
        super();
        this.activity = activity;
        this.adView = adView;
        this.adId = adId;
        this.listener = listener;

        this.replaying = false;

        loadVideoModel();
    }

    protected void loadVideoModel() {
        // Looked up under the interstitial unit; the cast yields null if the cached model is null.
        // setVideoModel must run here because the view reads the model right after this
        // constructor returns.
        videoModel = (VideoModel) getModel(Rm.AdUnit.INTERSTITIAL, adId);
        adView.setVideoModel(videoModel);
    }

    /**
     * Does nothing once the end card is showing, so the video is only loaded again after replay
     * clears endCardShown.
     */
    public void playVideo() {
        if (adView == null) return;
        if (!endCardShown) configureVideoView(adView.getVideoView());
    }

    // Playback starts from the OnPrepared handler
    protected void configureVideoView(VideoView view) {
        if (view == null || videoModel == null) return;

        // The model's video reference is resolved to its cached file path through AdDownloader.
        final String fileToPlay = videoModel.getVideo();
        String filePath = new AdDownloader(activity).getCachedPath(fileToPlay);

        view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // The player is kept for seeking, volume and position reads. If the user has
                // already clicked through or the end card is up, playback starts; then, because
                // showEndCard sets endCardShown, onCloseClick takes its dismiss branch and
                // finishes the activity.
                if (mp != null) mediaPlayer = mp;
                if (adView.getVideoView() != null && !clicked && !endCardShown) {
                    startPlayback();
                } else {
                    startPlayback();
                    showEndCard(); // Show companion ad when a click brings user
                    // out of ad
                    onCloseClick();
                }
            }
        });

        view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                trackEvent(completeEvent);
                trackQuartiles(duration); // Ensure all quartiles are sent even if
                // onCompletion called before next
                // onTick
                showEndCard();
            }
        });

        view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false leaves the error unhandled, so VideoView falls back to its
                // default error handling.
                return false;
            }
        });

        view.setVideoPath(filePath);
    }

    /**
     * Called only from onPrepared, so mediaPlayer is set. Timers from an earlier run are cancelled
     * first, so two progress timers never update the bar together.
     */
    private void startPlayback() {
        if (progressTimer != null) progressTimer.cancel();
        if (controlsTimer != null) controlsTimer.cancel();

        VideoView view = adView.getVideoView();

        // A resume seeks back to the position stored by pausePlayback. The impression,
        // creativeView and start events fire only on a first play, never on a resume or a replay.
        if (paused) {
            mediaPlayer.seekTo(pausePosition);
        } else if (!replaying) {
            trackEvent(impressionEvent);
            trackEvent(creativeViewEvent);
            trackEvent(startEvent);
        }

        view.start();

        duration = view.getDuration();
        // Example: a 30000 ms video gives quartile marks at 7500, 15000 and 22500 ms.
        quarterDuration = (duration / 4);
        halfDuration = (duration / 2);
        threeQuarterDuration = (duration * 3) / 4;

        adView.setProgressMaxDuration(duration);
        adView.setProgressDuration(paused ? pausePosition : 0);

        // Used to update progress bar
        progressTimer = new CountDownTimer(paused ? (duration - pausePosition)
                : duration, 1000) {
            // On a resume the timer covers only the remaining time, and this turns time left back
            // into an absolute position. For example, duration 30000 paused at 12000 gives an
            // 18000 ms timer, and a tick with 15000 ms left reports 15000.
            public void onTick(long millisUntilFinished) {
                int currentProgress = duration
                        - (int) millisUntilFinished;
                adView.setProgressDuration(currentProgress);
                trackQuartiles(currentProgress);
            }

            public void onFinish() {
                adView.setProgressDuration(duration); // Ensure full progress
                // when finished
            }
        }.start();

        // Passing progress 0 shows close only when the skip time is 0 or less or this is a replay;
        // otherwise close keeps whatever visibility it already had.
        adView.showControls(updateReplayVisibility(0), !clicked); // Don't hide the download
        // button if user has clicked
        // on it
        controlsVisible = true;

        // Ensure sound is on
        mediaPlayer.setVolume(1, 1);
        soundOn = true;

        // Used to hide controls after a short delay
        controlsTimer = new CountDownTimer(1500, 1000) {
            // The timer runs 1500 ms with 1000 ms ticks. Ticks are ignored, and onFinish hides the
            // controls 1.5 s after they appear.
            public void onTick(long millisUntilFinished) {
                // Just wait here, nothing happens until finish
            }

            public void onFinish() {
                adView.hideControls();
                controlsVisible = false;
            }
        }.start();
    }

    /**
     * Despite its name, this manages the close button. Close is shown once progress (ms) reaches
     * the model's skip time, or during a replay, and is never hidden here, so the result also
     * reflects earlier calls. For example, with skip time 5000 on a first play, progress 3000
     * leaves close hidden and 6000 shows it.
     */
    protected boolean updateReplayVisibility(int progress) {
        if (progress >= videoModel.getVideoSkipTime() || replaying)
            adView.showCloseButton(); // Ensure close button shown in replay
        // mode
        return adView.isCloseVisible(); // Return whether button visible
    }

    /**
     * Each check is independent, so one call with a large progress sends every pending quartile in
     * order. onCompletion relies on this by passing the full duration.
     */
    private void trackQuartiles(int progress) {
        if (!firstQuartileSent
                && (progress >= quarterDuration)) {
            trackEvent(firstQuartileEvent);
            firstQuartileSent = true;
            RmLog.debug("firstQuartileSent");
        }
        if (!midpointSent && (progress >= halfDuration)) {
            trackEvent(midpointEvent);
            midpointSent = true;
            RmLog.debug("midPointSent");
        }
        if (!thirdQuartileSent
                && (progress >= threeQuarterDuration)) {
            trackEvent(thirdQuartileEvent);
            thirdQuartileSent = true;
            RmLog.debug("thirdQuartileSent");
        }
    }

    // Used to display appropriate companion on resume
    public void onResume() {
        // showEndCard runs again, choosing the companion for the current orientation and firing
        // companionCreativeView once more.
        if (endCardShown) showEndCard();
    }

    /**
     * Cancels only the controls timer; the progress timer keeps running unless the caller has
     * already cancelled it. Clearing replaying here means a later replay has to set it again.
     */
    protected void showEndCard() {
        if (controlsTimer != null) controlsTimer.cancel();
        adView.hideControls();

        int orientation = adView.getResources().getConfiguration().orientation;
        adView.showCompanion(orientation);

        trackEvent(companionCreativeViewEvent);

        endCardShown = true;
        replaying = false;
    }

    /**
     * The click event, the pause and the progress-timer stop happen on the first click only.
     * Setting clicked, running the click handler and notifying the listener happen on every click.
     * Passing this as the close listener makes the click view's close come back through onClose.
     */
    public void handleClick() {
        // Track the click and pause video if not already done
        if (!clickTracked) {
            trackEvent(clickEvent);
            clickTracked = true;
            adView.getVideoView().pause();
            if (progressTimer != null) progressTimer.cancel();
        }

        // Set clicked to hide the CTA
        clicked = true;

        ClickHandler clickHandler = new ClickHandler(activity, videoModel.getClickHandler());
        clickHandler.handleClickWithListener(Rm.AdUnit.INTERSTITIAL, adId, videoModel.getFetchId(), this);
        if (listener != null) listener.onRmAdClicked();
    }

    public void replay() {
        RmLog.debug("replayClick");
        mediaPlayer = null; // Set to null to allow init in OnPrepared
        // Set state to match video getting started from beginning
        replaying = true;
        endCardShown = false;
        clicked = false;
        paused = false;
        // Restores the playback layout, then playVideo sets the path again. onPrepared fires
        // again, and startPlayback sees replaying and skips the start events.
        adView.showVideoControls();
        playVideo();
    }

    public void onCompanionClick() {
        RmLog.debug("companionClick");
        handleClick();
    }

    /**
     * Two-step close: during the video it pauses and shows the end card; once the end card is up,
     * it cancels both timers and dismisses.
     */
    public void onCloseClick() {
        RmLog.debug("closeClick");
        if (endCardShown) {
            if (controlsTimer != null) controlsTimer.cancel();
            if (progressTimer != null) progressTimer.cancel();
            dismiss(true);
        } else {
            if (progressTimer != null) progressTimer.cancel();
            adView.getVideoView().pause();
            showEndCard();
        }
    }

    /**
     * Does nothing until a player has been captured, leaving soundOn and the icon unchanged.
     */
    public void onSoundToggle() {
        RmLog.debug("soundClick");
        if (soundOn) {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(0, 0);
                adView.showSoundOffIcon();
                trackEvent(muteEvent);
                soundOn = false;
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(1, 1);
                adView.showSoundOnIcon();
                trackEvent(unmuteEvent);
                soundOn = true;
            }
        }
    }

    /**
     * Despite its name, this only toggles control visibility while the video keeps playing.
     * Showing restarts the 1.5 s hide timer from the beginning, and the current position decides
     * whether close may appear.
     */
    public void onPlayPause() {
        if (controlsVisible) {
            if (controlsTimer != null) controlsTimer.cancel();
            controlsVisible = false;
            adView.hideControls();
        } else {
            controlsVisible = true;
            adView.showControls(updateReplayVisibility(adView.getVideoView().getCurrentPosition()),
                    !clicked); // Don't hide the download button if
            // user has clicked on it
            if (controlsTimer != null) controlsTimer.start();
        }
    }

    /**
     * The animated flag is not used; the listener is notified before the activity finishes.
     */
    protected void dismiss(boolean animated) {
        if (listener != null) listener.onRmAdDismissed();
        activity.finish();
    }

    /**
     * Records the position for the next startPlayback to seek to and stops both timers, without
     * pausing the player itself. It does nothing on the end card or while the player is not
     * playing.
     */
    public void pausePlayback() {
        if (!endCardShown && (mediaPlayer != null) && mediaPlayer.isPlaying()) {
            paused = true;
            pausePosition = mediaPlayer.getCurrentPosition();
            if (controlsTimer != null) controlsTimer.cancel();
            if (progressTimer != null) progressTimer.cancel();
        }
    }

    /**
     * Returns true only when it dismisses. Before the skip time with no end card, it returns false
     * and nothing changes. Past the skip time, the first back press shows the end card (also
     * returning false) and a second one dismisses. updateReplayVisibility may reveal close as a
     * side effect.
     */
    public boolean onBackPressed() {
        if (updateReplayVisibility(adView.getVideoView().getCurrentPosition())
                && !endCardShown) {
            if (progressTimer != null) progressTimer.cancel();
            adView.getVideoView().pause();
            showEndCard();
            return false;
        } else if (endCardShown) {
            dismiss(true);
            return true;
        }
        return false;
    }

    /**
     * Called when the click view closes. showEndCard sets endCardShown, so the following
     * onCloseClick takes its dismiss branch and ends the ad.
     */
    @Override
    public void onClose() {
        showEndCard();
        onCloseClick();
    }

    public void onAdFailed(String reason) {
        if (listener != null) listener.onRmAdFailed(reason);
    }

    // Fires the VAST tracking pixels for the event and reports it
    private void trackEvent(String event) {
        // Starts empty, so an event with no matching case sends no pixels.
        ArrayList<String> pixels = new ArrayList<>();

        switch (event) {
            case creativeViewEvent:
                pixels = videoModel.getVast().getCreativeView();
                break;
            case startEvent:
                pixels = videoModel.getVast().getStart();
                break;
            case midpointEvent:
                pixels = videoModel.getVast().getMidpoint();
                break;
            case firstQuartileEvent:
                pixels = videoModel.getVast().getFirstQuartile();
                break;
            case thirdQuartileEvent:
                pixels = videoModel.getVast().getThirdQuartile();
                break;
            case completeEvent:
                pixels = videoModel.getVast().getComplete();
                break;
            case muteEvent:
                pixels = videoModel.getVast().getMute();
                break;
            case unmuteEvent:
                pixels = videoModel.getVast().getUnmute();
                break;
            case resumeEvent:
                pixels = videoModel.getVast().getResume();
                break;
            case closeEvent:
                pixels = videoModel.getVast().getClose();
                break;
            case clickEvent:
                pixels = videoModel.getVast().getClick();
                break;
            case impressionEvent:
                pixels = videoModel.getVast().getImpression();
                break;
            case companionCreativeViewEvent:
                pixels = videoModel.getVast().getCompanionCreativeView();
                break;
            case errorEvent:
                pixels = videoModel.getVast().getError();
                break;
        }

        // Each pixel entry is sent through its own new EventReporter.
        for (String pixel : pixels) {
            new EventReporter().sendLog(pixel);
        }

        // The reported event needs the player position, so it is skipped while mediaPlayer is
        // null; getCurrentPosition can throw IllegalStateException in some player states.
        if (mediaPlayer != null) {
            try {
                String timeStamp = String.valueOf(mediaPlayer.getCurrentPosition());
                // Reported under the unit the model was cached for, with the player position in ms
                // as the video time.
                sendEvent(this instanceof RewardedVideoPresenter ? Rm.AdUnit.REWARDED_VIDEO
                        : Rm.AdUnit.INTERSTITIAL, adId, videoModel.getFetchId(), event,
                        timeStamp, event, activity);
            } catch (IllegalStateException ise) {
                // Media player not in a valid state; event is not reported
            }
        }
    }

    /**
     * Maps the event name to a report type: impression and click get their own types, and every
     * other event is reported as VIDEO_EVENT. The caller passes the name both as event and as
     * eventType.
     */
    private void sendEvent(Rm.AdUnit adUnit, String adId, String fetchId, String event, String videoTime,
                           String eventType, Context context) {
        AdEventType adEventType;

        switch (eventType) {
            case impressionEvent:
                adEventType = AdEventType.IMPRESSION;
                break;

            case clickEvent:
                adEventType = AdEventType.CLICK;
                break;

            default:
                adEventType = AdEventType.VIDEO_EVENT;
        }

        new EventReporter().reportRoute(adUnit, adEventType, adId,
                fetchId, event, videoTime, context);
    }
}

package rm.com.android.sdk.ads.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.time.Duration;

import rm.com.android.sdk.InterstitialTest;
import rm.com.android.sdk.RmInterstitial;
import rm.com.android.sdk.SdkTestSupport;

public class VideoPresenterTest extends SdkTestSupport {
    private Heard show;
    private RmInterstitial interstitial;

    private VideoAdView play(String placementId) {
        show = new Heard();
        interstitial = InterstitialTest.show(activity, placementId, show);
        VideoAdView view = (VideoAdView) InterstitialTest.content(interstitial);
        shadowOf(view.getVideoView()).setDuration(20000);
        shadowOf(view.getVideoView()).getOnPreparedListener().onPrepared(new MediaPlayer());
        return view;
    }

    private static int pixels(String placementId, String event) {
        return server.paths("/pixel/" + placementId + "/" + event).size();
    }

    @Test
    public void eachQuartileIsSentOnce() throws Exception {
        VideoAdView view = play("video-quartiles");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        shadowOf(view.getVideoView()).getOnCompletionListener().onCompletion(null);
        await(() -> pixels("video-quartiles", "complete") == 1 && pixels("video-quartiles", "thirdQuartile") == 1);
        Thread.sleep(300);
        assertEquals(1, pixels("video-quartiles", "firstQuartile"));
        assertEquals(1, pixels("video-quartiles", "midpoint"));
        assertEquals(1, pixels("video-quartiles", "thirdQuartile"));
        assertEquals(1, pixels("video-quartiles", "companionCreativeView"));
    }

    @Test
    public void closeWaitsForTheSkipTimeAndBackGoesThroughTheEndCard() throws Exception {
        VideoAdView view = play("video-skip");
        View close = InterstitialTest.closeButton(view);
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertFalse(view.getPresenter().onBackPressed());
        assertFalse(interstitial.isFinishing());
        assertEquals(0, pixels("video-skip", "companionCreativeView"));

        view.getVideoView().seekTo(6000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, close.getVisibility());
        view.performClick();
        assertEquals(View.VISIBLE, close.getVisibility());
        interstitial.onBackPressed();
        await(() -> pixels("video-skip", "companionCreativeView") == 1);
        // Left for the end card before a quarter: no quartile goes out for the rest
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Thread.sleep(300);
        assertEquals(0, pixels("video-skip", "firstQuartile"));
        assertFalse(show.has("dismissed"));
        interstitial.onBackPressed();
        assertTrue(show.has("dismissed"));
        assertTrue(interstitial.isFinishing());
    }
}

/*
 * Runs the example screen for about eight seconds of wall time against a local ad server, pumping
 * the main looper and standing in for the system. The loop alternates between advancing the
 * looper's clock and taking the next intent the app started. An intent naming a component is
 * treated as a fullscreen ad and run through showFullscreen; one without a component is printed as
 * a browser opening. The server base URLs must be set before the activity is built, since building
 * it starts the caching.
 */
package rm.com.android.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import adserver.AdServerStub;
import rm.com.android.sdk.RmInterstitial;
import rm.com.android.sdk.SdkTestSupport;
import rm.com.android.sdk.ads.fullscreen.VideoAdView;
import rm.com.android.sdk.network.HttpClient;

/**
 * Runs the example app on Robolectric's phone against the ad server stand-in:
 *   mvn -B -q test -Dtest=ExampleLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * It plays the phone's part: it starts the activities the app asks for, lets a browser take http
 * links, and acts as the user, who watches the rewarded video and closes each fullscreen ad.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        // The server must be up and its URLs assigned to HttpClient before the SDK makes any
        // request.
        AdServerStub server = new AdServerStub(0).start();
        HttpClient.baseUrl = server.apiUrl();
        HttpClient.trafficShieldUrl = server.baseUrl();
        SdkTestSupport.preparePhone(RuntimeEnvironment.getApplication());

        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // Advances Robolectric's main-looper clock by 20 ms so callbacks posted there by the
            // cachers run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started == null) {
                // Sleeps in real time so the cacher threads, which are not on the looper, can
                // finish their network calls.
                Thread.sleep(20);
            } else if (started.getComponent() != null) {
                showFullscreen(started);
            } else {
                System.out.println("[browser] opened " + started.getDataString());
            }
        }
        server.stop();
    }

    private void showFullscreen(Intent intent) {
        RmInterstitial screen = Robolectric.buildActivity(RmInterstitial.class, intent).setup().get();
        // Gives the screen 100 ms of looper time to post its dialog and lay out its content.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog preRoll = ShadowDialog.getLatestDialog();
        if (preRoll != null && preRoll.isShowing()) {
            System.out.println("[user] watches the rewarded video");
            SdkTestSupport.clickButton(preRoll, "WATCH");
        }
        // The ad's view is taken as the first child of the activity's content frame.
        Object content = ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        if (content instanceof VideoAdView) {
            // Robolectric plays no media, so the prepared callback is fired by hand with a bare
            // MediaPlayer to start the video ad's flow.
            shadowOf(((VideoAdView) content).getVideoView()).getOnPreparedListener().onPrepared(new MediaPlayer());
        }
        System.out.println("[user] closes the " + intent.getSerializableExtra("adUnit"));
        screen.onBackPressed();
        // getLatestDialog may still return the pre-roll, hence the check below that it is a
        // different dialog.
        Dialog postRoll = ShadowDialog.getLatestDialog();
        if (postRoll != null && postRoll != preRoll && postRoll.isShowing()) {
            SdkTestSupport.clickButton(postRoll, "OK");
        }
    }
}

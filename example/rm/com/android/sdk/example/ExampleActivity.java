/*
 * Caches one placement for each ad kind as soon as the screen is created, then reacts to each
 * arrival in the listener's onRmAdReceived override. Each override calls super first, so the
 * arrival is printed before the ad is fetched. Banner and native standard ads become views added
 * under one another in the vertical layout; the native custom ad is read as data; link,
 * interstitial and rewarded video ads open or show at once. Each get, show or open call gets its
 * own fresh Printer, so its callbacks print apart from the cache ones.
 */
package rm.com.android.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.GregorianCalendar;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.ads.banner.RMBannerView;
import rm.com.android.sdk.ads.nativeAd.RMNativeAdObject;
import rm.com.android.sdk.ads.nativeAd.RMNativeViewStandard;

/**
 * A host app's screen: it inits the SDK, sets the user's targeting, caches one ad of each kind and
 * gets, shows or opens each one as soon as it has arrived. Every callback is printed.
 */
public class ExampleActivity extends Activity {
    /**
     * Vertical container that each arriving view ad is appended to, in order of arrival.
     */
    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        // In RmManager the context kept by initialize is what each cacher thread is handed, so
        // init comes before every cache call below.
        Rm.init(this, "example-media");
        Rm.setUserEmail("user@example.com");
        Rm.setUserGender(Rm.RMUserGender.MALE);
        // GregorianCalendar months count from zero, so month 0 is January.
        Rm.setUserBirthday(new GregorianCalendar(1990, 0, 1));
        Rm.setUserInterests(Arrays.asList("sports", "music"));

        Rm.cacheBanner("banner-1", new Printer("banner") {
            @Override
            public void onRmAdReceived() {
                super.onRmAdReceived();
                // Called only after the cache reports an arrival, so an ad for "banner-1" is
                // already cached when the view is built.
                RMBannerView banner = Rm.getBanner(ExampleActivity.this, "banner-1", new Printer("banner"));
                layout.addView(banner);
            }
        });
        // The 320 and 50 are the width and height that RmManager passes on to the native cacher.
        Rm.cacheNativeStandard("native-html-1", 320, 50, new Printer("native standard") {
            @Override
            public void onRmAdReceived() {
                super.onRmAdReceived();
                RMNativeViewStandard ad = Rm.getNativeStandard(ExampleActivity.this, "native-html-1", new Printer("native standard"));
                layout.addView(ad);
            }
        });
        Rm.cacheNativeCustom("native-1", new Printer("native custom") {
            @Override
            public void onRmAdReceived() {
                super.onRmAdReceived();
                // The custom kind comes back as a data object rather than a view, so the host lays
                // it out itself; here it only prints three of its fields.
                RMNativeAdObject ad = Rm.getNativeCustom(ExampleActivity.this, "native-1", new Printer("native custom"));
                System.out.println("[native custom] " + ad.getTitle() + ", " + ad.getCallToAction() + ", " + ad.getRatingStars() + " stars");
                // The host reports the impression itself, since the object is never shown by the
                // SDK.
                ad.reportImpression(ExampleActivity.this);
            }
        });
        Rm.cacheLink("link-1", new Printer("link") {
            @Override
            public void onRmAdReceived() {
                super.onRmAdReceived();
                Rm.openLink(ExampleActivity.this, "link-1", new Printer("link"));
            }
        });
        Rm.cacheInterstitial("interstitial-1", new Printer("interstitial") {
            @Override
            public void onRmAdReceived() {
                super.onRmAdReceived();
                Rm.showInterstitial(ExampleActivity.this, "interstitial-1", new Printer("interstitial"));
            }
        });
        Rm.cacheRewardedVideo("rewarded-video-1", new Printer("rewarded video") {
            @Override
            public void onRmAdReceived() {
                super.onRmAdReceived();
                Rm.showRewardedVideo(ExampleActivity.this, "rewarded-video-1", new Printer("rewarded video"));
            }
        });
        // A plain Printer with no override, so whatever this placement reports is only printed and
        // nothing is ever shown for it.
        Rm.cacheInterstitial("interstitial-none", new Printer("interstitial without ad"));
    }

    /** Prints every callback it hears, tagged with the ad it listens to. */
    static class Printer implements RmListener.Cache, RmListener.Get, RmListener.ShowRewardedVideo, RmListener.Open {
        /**
         * Label put in front of each printed line, to tell apart callbacks from several listeners.
         */
        private final String tag;

        Printer(String tag) {
            this.tag = tag;
        }

        private void print(String callback) {
            System.out.println("[" + tag + "] " + callback);
        }

        /**
         * One printing method per callback of the listener interfaces it implements; the
         * message-carrying ones append the message after a colon.
         */
        public void onRmAdReceived() { print("onRmAdReceived"); }
        public void onRmAdNotReceived(String message) { print("onRmAdNotReceived: " + message); }
        public void onRmAdDisplayed() { print("onRmAdDisplayed"); }
        public void onRmAdFailed(String message) { print("onRmAdFailed: " + message); }
        public void onRmAdDismissed() { print("onRmAdDismissed"); }
        public void onRmAdClicked() { print("onRmAdClicked"); }
        public void onRmRewardedVideoCompleted() { print("onRmRewardedVideoCompleted"); }
    }
}

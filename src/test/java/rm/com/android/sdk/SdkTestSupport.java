package rm.com.android.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServerStub;
import rm.com.android.sdk.network.HttpClient;

/**
 * Starts the ad server stand-in once per test JVM, points the SDK at it, does the phone's part
 * that Robolectric leaves out and inits the SDK from a host activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
    protected static final String MEDIA_ID = "media-1";
    /**
     * One server serves the whole JVM, so requests from earlier tests stay on it. Checks must
     * filter by placement id, which makes placement ids unique across tests.
     */
    protected static AdServerStub server;
    protected Activity activity;

    @Before
    public void startSdk() throws Exception {
        // Port 0 lets the system pick a free port.
        if (server == null) server = new AdServerStub(0).start();
        // Set before init on every test, so each SDK request of the test goes to this server.
        HttpClient.baseUrl = server.apiUrl();
        HttpClient.trafficShieldUrl = server.baseUrl();
        // The phone must be prepared before the activity is built and the SDK inits.
        preparePhone(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Rm.init(activity, MEDIA_ID);
    }

    /** A browser for http links and free space on the app's storage. */
    public static void preparePhone(Context context) {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        // Added only if absent, so repeated setups do not add a second browser activity.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        try {
            // addIntentFilterForActivity throws a checked exception, which is rethrown unchecked
            // so setup stops.
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Registers 4096 blocks, all free and available, on both storage dirs.
        ShadowStatFs.registerStats(context.getFilesDir(), 4096, 4096, 4096);
        ShadowStatFs.registerStats(context.getCacheDir(), 4096, 4096, 4096);
        // Native graphics set up their JNI class references on the first file decode, with the
        // JNIEnv of the thread that decodes first; a decode on the main thread does it here, so the
        // SDK's loader threads don't.
        try {
            File png = File.createTempFile("first", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            BitmapFactory.decodeFile(png.getPath());
            // The file only served the first decode and is not needed afterwards.
            png.delete();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    public static void await(BooleanSupplier condition) {
        // Gives up after 15 s. The failure message lists every request the server received, to
        // show what was sent instead.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; the server heard " + heard());
            // idleFor advances the main looper's clock by 20 ms and runs what is due. The real
            // sleep lets background threads make progress. Both are needed for work that crosses
            // threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A final idle runs what the last step posted, such as listener callbacks, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the dialog's button that has this label. */
    public static void clickButton(Dialog dialog, String label) {
        Button button = findButton(dialog.getWindow().getDecorView(), label);
        if (button == null) throw new AssertionError("no button " + label);
        button.performClick();
    }

    private static Button findButton(View view, String label) {
        // getText returns a CharSequence, hence contentEquals rather than equals.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** How many requests of this operation for this placement reached the server. */
    public static int count(String operation, String placementId) {
        int count = 0;
        for (AdServerStub.Request request : server.operations(operation)) {
            // Only requests for this placement are counted, since the shared server keeps requests
            // from other tests.
            if (placementId.equals(request.route("placementId"))) count++;
        }
        return count;
    }

    private static String heard() {
        StringBuilder sb = new StringBuilder();
        if (server != null) {
            for (AdServerStub.Request request : server.requests()) {
                // A request without route values appends "null" for them.
                sb.append(request.path).append(' ').append(request.route("operation")).append(' ')
                        .append(request.route("placementId")).append("; ");
            }
        }
        return sb.toString();
    }

    /** Records every callback of every listener kind. */
    public static class Heard implements RmListener.Cache, RmListener.Get,
            RmListener.ShowRewardedVideo, RmListener.Open {
        public final List<String> events = new ArrayList<>();

        /**
         * Synchronized because callbacks come from background threads while await polls from the
         * main thread.
         */
        private synchronized void add(String event) {
            events.add(event);
        }

        public synchronized boolean has(String event) {
            return events.contains(event);
        }

        public synchronized boolean hasPrefix(String prefix) {
            for (String event : events) if (event.startsWith(prefix)) return true;
            return false;
        }

        /**
         * Each callback is recorded as a plain string, and failures keep their message after a
         * prefix.
         */
        public void onRmAdReceived() { add("received"); }
        /** Marked when it comes off the main thread, where a host couldn't touch its views. */
        public void onRmAdNotReceived(String message) {
            add((Looper.myLooper() == Looper.getMainLooper() ? "" : "offMain:") + "notReceived:" + message);
        }
        public void onRmAdDisplayed() { add("displayed"); }
        public void onRmAdFailed(String message) { add("failed:" + message); }
        public void onRmAdDismissed() { add("dismissed"); }
        public void onRmAdClicked() { add("clicked"); }
        public void onRmRewardedVideoCompleted() { add("completed"); }
    }
}

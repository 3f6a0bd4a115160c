/*
 * Checks that remote config switches error reporting and geolocation, and that no more than five
 * error reports reach the server. Two reports go out while reporting is off, then seven once it is
 * on, and the server must end with exactly five.
 */
package rm.com.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import rm.com.android.sdk.util.ErrorReport;
import rm.com.android.sdk.util.RemoteConfig;

public class ErrorReportLimitTest extends SdkTestSupport {

    private static int reports() {
        return server.paths("/api/v4/mobile_apps/" + MEDIA_ID + "/errors.json").size();
    }

    private static void report(int times) {
        for (int i = 0; i < times; i++) {
            new ErrorReport.ErrorReportBuilder(new Exception()).setLocation("test" + i).build().sendInBackground();
        }
    }

    @Test
    public void settingsSwitchReportingAndNoMoreThanFiveReportsAreSent() throws Exception {
        RemoteConfig.loadConfig(new JSONObject("{\"notifyErrors\": false, \"geolocationEnabled\": true}"));
        // A null config leaves the earlier values in place, as the two asserts after it show.
        RemoteConfig.loadConfig(null);
        assertFalse(RemoteConfig.notifyErrors);
        assertTrue(RemoteConfig.geolocationEnabled);
        report(2);

        RemoteConfig.loadConfig(new JSONObject("{\"notifyErrors\": true, \"geolocationEnabled\": false}"));
        assertTrue(RemoteConfig.notifyErrors);
        assertFalse(RemoteConfig.geolocationEnabled);
        report(7);
        await(() -> reports() == 5);
        // Waits another half second so that a sixth report still in flight would be counted before
        // the final check.
        Thread.sleep(500);
        assertEquals(5, reports());
    }
}

/*
 * Inits the SDK a second time, through a context that gives a bare installed package with no label
 * or permissions and with the browser activity removed. It then caches a link and reads the app
 * and device parts of the first recorded fetch body. The missing pieces must be left out of the
 * body rather than stop the request, while the bundle identifier and device model still arrive.
 */
package rm.com.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Test;

/** The app and device info are read once, from the host as it is; its own JVM keeps them fresh. */
public class HostInfoTest extends SdkTestSupport {

    @Test
    public void aHostWithoutAppNamePermissionsOrBrowserStillSendsItsInfo() throws Exception {
        // Removing the browser that SdkTestSupport registers leaves no activity for http links,
        // and the device part then carries no browser key.
        shadowOf(activity.getPackageManager()).removeActivity(
                new ComponentName("com.example.browser", "com.example.browser.Browser"));
        PackageInfo host = new PackageInfo();
        host.packageName = "com.example.host";
        host.versionName = "1.0";
        host.applicationInfo = new ApplicationInfo();
        host.applicationInfo.packageName = "com.example.host";
        shadowOf(activity.getPackageManager()).installPackage(host);
        // The wrapper reports the host's package name and passes every other call to the test
        // activity, so the SDK looks up the bare package installed above.
        Context hostContext = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.example.host";
            }
        };
        Rm.init(hostContext, MEDIA_ID);

        Heard heard = new Heard();
        Rm.cacheLink("link-host", heard);
        await(() -> heard.has("received"));
        JSONObject body = new JSONObject(server.operations("fetch").get(0).body);
        JSONObject app = body.getJSONObject("app");
        assertEquals("com.example.host", app.getString("bundle_identifier"));
        // The bare PackageInfo sets no label and no requested permissions, and neither key appears
        // in the app part.
        assertFalse(app.has("app_name"));
        assertFalse(app.has("permissions"));
        JSONObject device = body.getJSONObject("device");
        assertFalse(device.has("browser"));
        assertTrue(device.has("model"));
    }
}

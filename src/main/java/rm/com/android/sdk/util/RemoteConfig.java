package rm.com.android.sdk.util;

import org.json.JSONObject;

/**
 * Switches the ad server sends in the "settings" object of each fetch response.
 */
public class RemoteConfig {
    public static boolean geolocationEnabled = false;
    public static boolean notifyErrors = true;

    /**
     * A missing settings object or key leaves the current value.
     */
    public static void loadConfig(JSONObject settings) {
        // The current value is the default, so a missing key keeps it.
        geolocationEnabled = JsonUtils.getBoolean(settings, "geolocationEnabled", geolocationEnabled);
        notifyErrors = JsonUtils.getBoolean(settings, "notifyErrors", notifyErrors);
    }
}

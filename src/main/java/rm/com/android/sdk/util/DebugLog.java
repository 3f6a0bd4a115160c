/*
 * Logs non-null messages at error level under a debug tag and drops null ones.
 */
package rm.com.android.sdk.util;

import android.util.Log;

public class DebugLog {

    public static void logError(String value) {
        if (value != null)
            Log.e("[rm Debug]", value);
    }
}

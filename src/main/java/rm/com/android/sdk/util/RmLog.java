/*
 * Wraps android.util.Log to write non-null messages at debug, info, warn or error level under one
 * shared tag; null messages are skipped.
 */
package rm.com.android.sdk.util;

import android.util.Log;

public class RmLog {

    public static void debug(String value) {
        if (value != null)
            Log.d("[rm]", value);
    }

    public static void info(String value) {
        if (value != null)
            Log.i("[rm]", value);
    }

    public static void warn(String value) {
        if (value != null)
            Log.w("[rm]", value);
    }

    public static void error(String value) {
        if (value != null)
            Log.e("[rm]", value);
    }
}

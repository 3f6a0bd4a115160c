package rm.com.android.sdk.util;

import android.content.Context;
import android.os.Looper;

/**
 * Small shared helpers: string and number parsing, dp and px conversion, and the default button
 * art as Base64 PNGs.
 */
public class SdkUtils {

    /**
     * Close button size and its inset, in dp. MraidView places the button at the screen width less
     * three insets, so three insets must be at least one button.
     */
    public static final int sizeLarge = 30;
    /**
     * Three 12 dp insets make 36 dp, which covers the 30 dp button. MessageDialog uses this as its
     * padding too.
     */
    public static final int sizeSmall = 12;

    // Default end-card background: a dark grey square
    public static final String endCardBackgroundPng = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR42mNQM7L4TwlmGDVg1IBRA4aLAQBi948QyFAkHwAAAABJRU5ErkJggg==";
    // Default close button: a red disc
    public static final String closeButtonPng = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAVUlEQVR42mNgIAJc1tf/jw0zUAJwGUoVy0g1nCRLyDWcKEsoNRyvJdQyHKsl1DYcw5KhbQGtDIdbMmrBCLBgNKMNWHlE/+KaLhUOXapMulT61Gy2AACKsNQuzYSVawAAAABJRU5ErkJggg==";
    // Default replay button: a green disc
    public static final String replayButtonPng = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAVElEQVR42mNgIAJY9Nn8x4YZKAG4DKWKZaQaTpIl5BpOlCWUGo7XEmoZjtUSahuOYcnQtoBWhsMtGbVgBFgwmtEGrDyif3FNlwqHLlUmXSp9ajZbACqXge5ZQxdjAAAAAElFTkSuQmCC";
    // Default sound-on button: a blue disc
    public static final String soundOnPng = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAVUlEQVR42mNgIAJIll36jw0zUAJwGUoVy0g1nCRLyDWcKEsoNRyvJdQyHKsl1DYcw5KhbQGtDIdbMmrBCLBgNKMNWHlE/+KaLhUOXapMulT61Gy2AABYNCg9qi4vRQAAAABJRU5ErkJggg==";
    // Default sound-off button: a grey disc
    public static final String soundOffPng = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAVElEQVR42mNgIAKUlpb+x4YZKAG4DKWKZaQaTpIl5BpOlCWUGo7XEmoZjtUSahuOYcnQtoBWhsMtGbVgBFgwmtEGrDyif3FNlwqHLlUmXSp9ajZbAK9TJL2Lxt2KAAAAAElFTkSuQmCC";

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 12 dp at density 2.75 gives 33 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float pxToDp(int px, Context context) {
        // Not rounded: 33 px at density 2.75 gives 12.0 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns null when the value is missing or not a whole number.
     */
    public static Integer parseInteger(String value) {
        try {
            // Null, "", "1.5" and out-of-range text such as "3000000000" all give null. A leading
            // "+" is accepted.
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Only "true" and "false", in any case, are read; anything else gives the default.
     */
    public static boolean parseBoolean(String value, boolean defaultValue) {
        // Null or any other text, such as "yes" or "1", gives the default.
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        return defaultValue;
    }

    public static boolean hasBit(int flags, int bit) {
        // Every bit set in the mask must be on: hasBit(6, 6) is true, while hasBit(4, 6) is false.
        // A mask of 0 is always true.
        return (flags & bit) == bit;
    }

    public static boolean isMainThread() {
        // On a thread without a looper, myLooper is null, so the result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}

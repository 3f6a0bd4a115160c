/*
 * Enumerates ad event kinds, each paired with a fixed string that getValue returns; for example,
 * IMPRESSION gives "impression".
 */
package rm.com.android.sdk.util;

public enum AdEventType {
    FETCH("fetch"),
    AD_RECEIVED("adReceived"),
    IMPRESSION("impression"),
    CLICK("click"),
    ERROR("error"),
    VIDEO_EVENT("videoEvent"),
    TIME("time");

    private final String value;

    AdEventType(String val) {
        value = val;
    }

    public String getValue() {
        return value;
    }
}

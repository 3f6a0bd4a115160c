/*
 * Holds the JS calls that MraidBridge sends into the ad's page, one per event, each a call to a
 * function on window.mraidBridge. The %NAME tokens are placeholders that MraidBridge replaces by
 * plain text substitution before it loads the call as a javascript: URL.
 */
package rm.com.android.sdk.ads.mraid;

/**
 * MRAID js event functions
 */
public enum MraidEvent {

    /**
     * The size, position, state and placement values are all in single quotes, so the script gets
     * them as strings. The five supports flags are fixed at true and are never substituted.
     */
    ON_READY("window.mraidBridge.fireReadyEvent("
            + "{  state : '%STATE', "
            + "placementType : '%AD_UNIT',   "
            + "maxWidth : '%MAX_WIDTH',   "
            + "maxHeight : '%MAX_HEIGHT',   "
            + "width : '%WIDTH',   "
            + "height : '%HEIGHT',   "
            + "x : '%LEFT_MARGIN',   "
            + "y : '%TOP_MARGIN',   "
            + "supportsSMS : true,   "
            + "supportsTel : true,   "
            + "supportsCalendar : true,   "
            + "supportsStorePicture : true,   "
            + "supportsHTML5 : true "
            + "})"),
    ERROR("window.mraidBridge.fireErrorEvent("
            + "{ message: '%ERROR' , action : '%METHOD' }"
            + ")"),
    SIZE_CHANGED("window.mraidBridge.fireSizeChangedEvent("
            + "{ width : '%WIDTH', height : '%HEIGHT', offSetX : '%LEFT_MARGIN', offSetY : '%TOP_MARGIN'}"
            + ")"),
    SCREEN_SIZE_CHANGED("window.mraidBridge.fireSetScreenSize("
            + "{ width : '%WIDTH', height : '%HEIGHT'}"
            + ")"),
    /**
     * The state is passed as one quoted string argument, not inside an object as in ON_READY.
     */
    STATE_CHANGED("window.mraidBridge.fireStateChangeEvent("
            + "'%STATE'"
            + ")"),
    VISIBILITY_CHANGED("window.mraidBridge.fireVisibilityChangedEvent("
            + "'%IS_VIEWABLE'"
            + ")"),
    AD_CLOSED("window.mraidBridge.fireAdClosedEvent("
            + ")");

    private final String text;

    MraidEvent(final String text) {
        this.text = text;
    }

    /**
     * Package-private, so only code in this package can read the raw templates.
     */
    String getText() {
        return text;
    }
}

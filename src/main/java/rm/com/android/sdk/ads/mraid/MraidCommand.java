/*
 * Maps the command strings a creative sends to enum constants, with fromName doing the lookup.
 */
package rm.com.android.sdk.ads.mraid;

/**
 * Set of MRAID commands and queries that rm supports.
 */
public enum MraidCommand
{
    SHRINK("shrinkWebview"),
    CLOSE("closeWebview"),
    EXPAND_WEBVIEW("expandWebview"),
    USE_CUSTOM_CLOSE("useCustomClose"),
    OPEN("open"),
    RESIZE("resize"),
    SET_ORIENTATION_PROPERTIES("setOrientationProperties"),
    PLAY_VIDEO("playVideo"),
    STORE_PICTURE("storePicture"),
    CREATE_CALENDAR_EVENT("createCalendarEvent"),
    LOG("log"),
    UNKNOWN("");

    private final String commandName;

    MraidCommand(String commandName) {
        this.commandName = commandName;
    }

    String getCommandName() {
        return commandName;
    }

    /**
     * The match is exact and case-sensitive, and null or unmatched names yield UNKNOWN. For
     * example, "closeWebview" gives CLOSE, while "Open" gives UNKNOWN.
     */
    static MraidCommand fromName(String str) {
        for (MraidCommand command : MraidCommand.values()) {
            if (command.commandName.equals(str)) return command;
        }
        return UNKNOWN;
    }
}

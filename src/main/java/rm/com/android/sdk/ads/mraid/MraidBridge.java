package rm.com.android.sdk.ads.mraid;

import android.content.pm.ActivityInfo;
import android.net.UrlQuerySanitizer;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rm.com.android.sdk.util.DebugLog;
import rm.com.android.sdk.util.SdkUtils;
import rm.com.android.sdk.util.RmLog;

/**
 * Mraid java to js utils
 */
public class MraidBridge {

    /**
     * The script tag comes first, so the MRAID script loads and runs before the ad markup that
     * follows. The style and viewport tags remove the body margin and fix the initial scale at 1.
     */
    public static String buildHtml(String html, String scriptUrl) {
        return "<script src=\"" + scriptUrl + "\"></script> " + "<style> " +
                "body { margin : 0px; } </style>" +
                "<meta name=\"viewport\" content=\"initial-scale=1\">"+ html;
    }

    @SuppressWarnings("unused")
    public static void fireReadyEvent(WebView view,
                                      String currentState,
                                      String placementType,
                                      int maxWidth,
                                      int maxHeight,
                                      int width,
                                      int height,
                                      int x,
                                      int y) {

        String text = MraidEvent.ON_READY.getText();
        // Placeholders are replaced in order and by plain substring match, so "%WIDTH" also
        // matches inside "%MAX_WIDTH". The MAX_ keys must be replaced first, or the max values
        // would get the plain width and height. Values other than placementType and currentState
        // are numbers and cannot break the quoting.
        String finalText = "javascript:" + text.replace("%AD_UNIT", placementType)
                                         .replace("%MAX_WIDTH", String.valueOf(maxWidth))
                                         .replace("%MAX_HEIGHT", String.valueOf(maxHeight))
                                         .replace("%WIDTH", String.valueOf(width))
                                         .replace("%HEIGHT", String.valueOf(height))
                                         .replace("%LEFT_MARGIN", String.valueOf(x))
                                         .replace("%TOP_MARGIN", String.valueOf(y))
                                         .replace("%STATE", String.valueOf(currentState));

        DebugLog.logError("fireReadyEvent - " + finalText);
        view.loadUrl(finalText);

    }

    @SuppressWarnings("unused")
    public static void fireError(WebView view, String message, String action) {
        String text = "javascript:" + MraidEvent.ERROR.getText();
        String finalText = text.replace("%ERROR", escapeJsString(message))
                               .replace("%METHOD", escapeJsString(action));
        view.loadUrl(finalText);
    }

    private static String escapeJsString(String value) {
        String input = String.valueOf(value);
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '-' || c == '_' || c == '.' || c == ',' || c == ':') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @SuppressWarnings("unused")
    //fire when mraid set ad view size
    public static void fireSizeChanged(WebView view, int width, int height, int x, int y) {

        // This template has no %MAX_ keys, so the order of replacement does not matter here.
        String text = "javascript:" + MraidEvent.SIZE_CHANGED.getText()
                                        .replace("%WIDTH", String.valueOf(width))
                                        .replace("%HEIGHT", String.valueOf(height))
                                        .replace("%LEFT_MARGIN", String.valueOf(x))
                                        .replace("%TOP_MARGIN", String.valueOf(y));

        view.loadUrl(text);
    }

    @SuppressWarnings("unused")
    public static void fireStateChanged(WebView view, String state) {
        String text = "javascript:" + MraidEvent.STATE_CHANGED.getText();
        // The state is put in as it is, inside the template's quotes.
        String finalText = text.replace("%STATE", state);

        view.loadUrl(finalText);
    }

    //notifies mraid.js that the ad was closed
    public static void fireAdClosed(WebView view) {
        String text = "javascript:" + MraidEvent.AD_CLOSED.getText();

        view.loadUrl(text);
    }

    @SuppressWarnings("unused")
    public static void fireVisibilityChanged(WebView view, boolean isViewable) {
        String text = "javascript:" + MraidEvent.VISIBILITY_CHANGED.getText();
        // The template quotes the placeholder, so the script receives the string 'true' or
        // 'false', not a boolean.
        String finalText = text.replace("%IS_VIEWABLE", Boolean.toString(isViewable));

        view.loadUrl(finalText);
    }

    public static void handleUrl(final WebView view, final String url, final MraidListener listener) {
        URI uri;
        try {
            // A malformed URL is reported to the script with the whole raw URL as the action.
            uri = new URI(url);
        } catch (URISyntaxException e) {
            RmLog.warn("Invalid MRAID URL: " + url);
            fireError(view, "MRAID command url invalid", url);
            return;
        }

        final String scheme = uri.getScheme();
        // Any other scheme returns silently with no error event, so ordinary links pass through. A
        // URL with no scheme has a null scheme and is skipped the same way.
        if (!"mraid".equals(scheme)) return;

        final String command = uri.getHost();

        final MraidCommand cmd = MraidCommand.fromName(command);
        if (cmd == MraidCommand.UNKNOWN) {
            DebugLog.logError("unkown command - " + command);
            fireError(view, "MRAID command unknown", command);
            return;
        }

        // Each key keeps one value. If a key is repeated in the query, the pair that comes last in
        // the parsed list wins.
        final Map<String, String> params = new HashMap<>();
        // The raw url string is parsed again here, not the URI object.
        List<UrlQuerySanitizer.ParameterValuePair> paramList = parseQuery(url);
        for (UrlQuerySanitizer.ParameterValuePair pair : paramList)
            params.put(pair.mParameter, pair.mValue);

        try {
            executeCommand(view, cmd, params, listener);
        } catch (Exception e) {
            // getMessage can be null; escapeJsString then sends the text "null" as the message.
            fireError(view, e.getMessage(), cmd.toString());
        }
    }

    /**
     * Reads the command's parameters from params. A missing required value, or one that cannot be
     * parsed, throws an Exception, which handleUrl turns into an error event.
     */
    private static void executeCommand(final WebView view,
        final MraidCommand cmd,
        Map<String, String> params,
        MraidListener listener) throws Exception {

        DebugLog.logError("RUN - " + cmd.getCommandName());
        switch (cmd) {
            case CLOSE:
                listener.onClose();
                break;
            case SHRINK:
                listener.onShrink();
                break;
            case RESIZE:
                // Each of the four values must parse to a non-null Integer, or the check below
                // throws before the listener is called.
                final Integer width = SdkUtils.parseInteger(params.get("width"));
                final Integer height = SdkUtils.parseInteger(params.get("height"));
                final Integer offsetX = SdkUtils.parseInteger(params.get("offsetX"));
                final Integer offsetY = SdkUtils.parseInteger(params.get("offsetY"));

            if (width == null || height == null
                    || offsetX == null || offsetY == null) {
                throw new Exception("Attempted  to call Resize without all required parameters");
            }

                String customClosePosition = params.get("customClosePosition");
                // An absent customClosePosition falls back to "top-right".
                if (customClosePosition == null)
                    customClosePosition = "top-right";

                // true is passed as the second argument here, while the shouldUseCustomClose and
                // allowOrientationChange reads below pass false.
                final boolean allowOffscreen = SdkUtils.parseBoolean(params.get("allowOffscreen"), true);
            listener.onResize(width,
                  height,
                  offsetX,
                  offsetY,
                  customClosePosition,
                  allowOffscreen);
                break;
            case EXPAND_WEBVIEW:
                // An absent url is passed on as null; unlike OPEN, it is not checked.
                listener.onExpand(params.get("url"),
                        SdkUtils.parseBoolean(params.get("shouldUseCustomClose"), false));
                break;
            case USE_CUSTOM_CLOSE:
                listener.onUseCustomClose(
                        SdkUtils.parseBoolean(params.get("shouldUseCustomClose"), false));
                break;
            case OPEN:
                String url = params.get("url");
                // TextUtils.isEmpty rejects both a missing url and an empty one.
                if (TextUtils.isEmpty(url))
                    throw new Exception("Attempted  to call Open without URL");
                listener.onOpen(url);
                break;
            case SET_ORIENTATION_PROPERTIES:
                listener.onOrientationChange(
                        SdkUtils.parseBoolean(params.get("allowOrientationChange"), false),
                        parseOrientation(params.get("forceOrientation")));
                break;
            case PLAY_VIDEO:
                // A video request is passed to onPlayVideo with the video URL, not played.
                listener.onPlayVideo(params.get("videoUrl"));
                break;
            case STORE_PICTURE:
                String imageUrl = params.get("pictureUrl");
                // ImageSaver gets the WebView's own context, so the confirmation dialog appears
                // only when the WebView was built with an Activity context. A failed save is sent
                // back to the script as an error event for this command.
                ImageSaver            imageSaver  = new ImageSaver(view.getContext());
                imageSaver.saveImage(imageUrl, new ImageSaver.SaveCallback() {
                    @Override
                    public void onError(String msg) {
                        RmLog.debug("storePicture.onError(): " + msg);
                        fireError(view, msg, cmd.toString());
                    }
                });
                break;
            case CREATE_CALENDAR_EVENT:
                // The whole parameter map is passed on, so every query key reaches
                // CalendarEventCreator.
                CalendarEventCreator.create(view.getContext(), params);
                break;
            case LOG:
                // Underscores in the message become spaces. If msg is absent, params.get returns
                // null and the NullPointerException is reported by handleUrl as an error event.
                Log.w("MRAID Ad Log", params.get("msg").replaceAll("_"," "));
                break;
            case UNKNOWN:
                // handleUrl returns early on UNKNOWN, so this case is reached only when
                // executeCommand is called some other way.
                throw new Exception("Unspecified MRAID Javascript command");
        }

    }

    private static List<UrlQuerySanitizer.ParameterValuePair> parseQuery(String url) {
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        // By default UrlQuerySanitizer drops parameters that have not been registered; allowing
        // them keeps every key in the query.
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseUrl(url);

        return sanitizer.getParameterList();
    }

    private static int parseOrientation(String orientation) {
        // -1 is the value of ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED. It is returned for null,
        // "none" or any other value except "portrait" and "landscape".
        int orientationInt = -1;
        if ("portrait".equals(orientation)) {
            orientationInt = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if ("landscape".equals(orientation)) {
            orientationInt = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        return orientationInt;
    }

}

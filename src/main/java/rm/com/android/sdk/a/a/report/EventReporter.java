package rm.com.android.sdk.a.a.report;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.network.HttpClient;
import rm.com.android.sdk.request.AdRequest;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.DebugLog;
import rm.com.android.sdk.util.ErrorReport;
import rm.com.android.sdk.util.JsonUtils;

/**
 * Fire-and-forget reporting. Each call starts its own thread and returns at once, so callers never
 * wait on or see network errors.
 */
public class EventReporter {

    /**
     * Reports an ad event and posts it to the server
     *
     * @param context     - context
     * @param adUnit      - what kind of ad unit to build for
     * @param placementId - used for server slook up
     * @param fetchId     - used for server lookup
     * @param event       - what kind of event to report
     */
    public void reportEvent(final Context context, final Rm.AdUnit adUnit, final String placementId,
                            final String fetchId, final AdEventType event) {

        // The event is logged on the calling thread before the thread starts, so the log line
        // appears even if posting fails.
        DebugLog.logError("Reporting " + event);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Failures are turned into an error report rather than rethrown, because an
                // exception escaping this thread would go uncaught.
                try {
                    String postData = AdRequest.getInstance()
                            .buildBasicRequest(context, adUnit, placementId, fetchId, event).toString();
                    HttpClient.postData(postData);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The report carries no ad unit, only the event name, fetch id and placement.
                    new ErrorReport.ErrorReportBuilder(e)
                            .setLocation("report:" + event.toString())
                            .setFetchId(fetchId)
                            .setPlacementId(placementId)
                            .build()
                            .sendInBackground();
                }
            }
        }).start();
    }

    /**
     * Reports an error, and sends in all the relevant placement, device, and app information
     *
     * @param adUnit      -what kind of ad unit to report for
     * @param placementId -used for server lookup
     * @param fetchId     -used for server lookup
     * @param error       - an encapsulated JSONObject that has all the information for errors
     */
    public void reportError(final Rm.AdUnit adUnit, final String placementId, final String fetchId,
                            final JSONObject error) {
        // The error payload nests four objects: error, route, sdk and device.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jMain = new JSONObject();
                    // Route params use the ERROR event type, with null for the context and the
                    // last two arguments.
                    JSONObject route = AdRequest.getInstance().buildPlacementParams(AdEventType
                                    .ERROR, null,
                            adUnit, placementId, fetchId, null, null);
                    JSONObject sdk = AdRequest.getInstance().getSdkInfo();
                    // Uses the local Build-based device info rather than AdRequest's, so no
                    // Context is needed.
                    JSONObject device = collectDeviceInfo();
                    jMain.put("error", error);
                    jMain.put("route", route);
                    jMain.put("sdk", sdk);
                    jMain.put("device", device);
                    HttpClient.postError(jMain.toString());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reports an route
     *
     * @param adUnit      -what kind of ad unit to report for
     * @param eventType   -AdEventType
     * @param placementId -used fore server lookup
     * @param fetchId     - used for server lookup
     * @param event       -name of the video event
     * @param videoTime   -player position in ms when the event happened
     * @param context     - context
     */
    public void reportRoute(final Rm.AdUnit adUnit, final AdEventType eventType, final String
            placementId, final String fetchId, final String event, final String videoTime,
                            final Context context) {
        // Unlike reportError, the payload adds an "app" object with context-based device info and
        // goes through postData instead of postError.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jMain = new JSONObject();
                    JSONObject route =
                            AdRequest.getInstance().buildEventParams(eventType, adUnit, placementId,
                                    fetchId, event, videoTime);
                    JSONObject sdk = AdRequest.getInstance().getSdkInfo();
                    JSONObject device = AdRequest.getInstance().getDeviceInfo(context);

                    jMain.put("app", AdRequest.getInstance().getAppInfo(context));
                    jMain.put("device", device);
                    jMain.put("sdk", sdk);
                    jMain.put("route", route);
                    HttpClient.postData(jMain.toString());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the given log text in the background
     *
     * @param logs -of type String
     */
    public void sendLog(final String logs) {
        // The raw log text is passed as the first argument to fetch, with an empty second
        // argument. Any exception goes uncaught on this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient.fetch(logs, "");
            }
        }).start();
    }

    /**
     * Collect relevant device information for error reporting
     *
     * @return -JSONObject with device information
     */
    private JSONObject collectDeviceInfo() {
        // Fields with empty values are left out, so the server must accept missing keys.
        JSONObject device = new JSONObject();

        JsonUtils.putStringIfNotEmpty(device, "manufacturer", Build.MANUFACTURER);
        JsonUtils.putStringIfNotEmpty(device, "model", Build.MODEL);
        JsonUtils.putStringIfNotEmpty(device, "os_version", Build.VERSION.RELEASE);
        JsonUtils.putStringIfNotEmpty(device, "api", Integer.toString(Build.VERSION.SDK_INT));
        // Locale separators change from underscore to hyphen, e.g. "en_US" becomes "en-US".
        JsonUtils.putStringIfNotEmpty(device, "location", Locale.getDefault().toString()
                .replace('_', '-'));

        return device;
    }


}

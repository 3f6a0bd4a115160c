/*
 * Builds the JSON payloads for ad requests and ad events. init creates the one shared instance
 * holding the media ID and SDK name, and getInstance returns null until it has run.
 * buildRequestPayload gathers the app, device, SDK, user, placement and timing blocks from the
 * info singletons and the bid cache, then assembles them under fixed keys. A failing device or
 * user block becomes null, while a missing package name, a null context, operation or ad unit, or
 * any exception while building yields a null payload.
 */
package rm.com.android.sdk.request;

import android.content.Context;

import org.json.JSONObject;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.info.AppInfo;
import rm.com.android.sdk.info.DeviceInfo;
import rm.com.android.sdk.info.SdkInfo;
import rm.com.android.sdk.info.UserInfo;
import rm.com.android.sdk.util.AdEventType;
import rm.com.android.sdk.util.BidCache;
import rm.com.android.sdk.util.ErrorReport;
import rm.com.android.sdk.util.JsonUtils;
import rm.com.android.sdk.util.Matrix3;

public class AdRequest {

    private static volatile AdRequest instance;

    /**
     * Event names compared in buildEventParams to decide whether the video time is sent.
     */
    private final String clickEvent = "click";
    private final String impressionEvent = "impression";
    private final String closeEvent = "close";

    private final String mediaId;
    private final String sdkName;

    private AdRequest(final String mediaId, final String sdkName){
        this.mediaId = mediaId;
        this.sdkName = sdkName;
    }

    public String getMediaId(){
        return mediaId;
    }

    /**
     * Only the first call creates the instance, so its mediaId and sdkName stay for the process;
     * later calls with other values are ignored.
     */
    public static void init(final String mediaId, final String sdkName) {
        if (instance == null) {
            synchronized (AdRequest.class) {
                if (instance == null) {
                    instance = new AdRequest(mediaId, sdkName);
                }
            }
        }
    }

    /**
     * Returns null until init has run.
     */
    public static AdRequest getInstance() {
        return instance;
    }

    public JSONObject buildRequest(Context context, Rm.Native nativeType, Rm.AdUnit adUnit, String placementId, String fetchId, AdEventType adEventType, Integer placementWidth, Integer placementHeight) {
        return buildRequestPayload(context, nativeType, adUnit, placementId, fetchId, adEventType, placementWidth, placementHeight);
    }

    /**
     * Same payload without native type or placement size; those nulls are handed to the IfNotEmpty
     * helpers in buildPlacementParams.
     */
    public JSONObject buildBasicRequest(Context context, Rm.AdUnit adUnit, String placementId, String fetchId, AdEventType operation) {
        return buildRequestPayload(context, null, adUnit, placementId, fetchId, operation, null, null);
    }

    public JSONObject buildRequestPayload(Context context, Rm.Native nativeType, Rm.AdUnit adUnit, String placementId, String fetchId, AdEventType operation, Integer placementWidth, Integer placementHeight) {
        JSONObject result = null;

        // isAppInfoMissing runs first and triggers AppInfo's one-time load with this context
        // before the other checks.
        if(isAppInfoMissing(context) || context == null || operation == null || adUnit == null) {
            return result;
        }

        // Any exception while gathering blocks is reported with the fetch and placement IDs and
        // leaves the result null.
        try {
            final JSONObject app = getAppInfo(context);
            final JSONObject device = getDeviceInfo(context);
            final JSONObject sdk = getSdkInfo();
            final JSONObject route = buildPlacementParams(operation, nativeType, adUnit, placementId, fetchId, placementWidth, placementHeight);
            // The analytics block is null when the bid cache holds no entry for this unit and
            // placement.
            final JSONObject analytics = buildTimingParams(operation, adUnit, placementId);
            final JSONObject social = getUserInfo();

            result = assemblePayload(app, device, sdk, route, analytics, social);
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setLocation("create").setFetchId(fetchId).setPlacementId(placementId).build().sendInBackground();
        }

        return result;
    }

    /**
     * Package-private; whether a null or empty block still gets its key is decided by
     * putJsonIfNotEmpty.
     */
    JSONObject assemblePayload(final JSONObject app, final JSONObject device, final JSONObject sdk, final JSONObject route, final JSONObject analytics, final JSONObject social) {
        JSONObject result = new JSONObject();

        JsonUtils.putJsonIfNotEmpty(result, "app", app);
        JsonUtils.putJsonIfNotEmpty(result, "device", device);
        JsonUtils.putJsonIfNotEmpty(result, "sdk", sdk);
        JsonUtils.putJsonIfNotEmpty(result, "route", route);
        JsonUtils.putJsonIfNotEmpty(result, "analytics", analytics);
        JsonUtils.putJsonIfNotEmpty(result, "social", social);

        return result;
    }

    /**
     * Route block: mediaId comes from init, ad unit and native type are sent in camel case, and
     * operation is the event type's value. eventType must not be null, since getValue is called on
     * it unconditionally.
     */
    public JSONObject buildPlacementParams(AdEventType eventType, Rm.Native nativeType, Rm.AdUnit adUnit, String placementId, String fetchId, Integer placementWidth, Integer placementHeight) {
        JSONObject placementParams = new JSONObject();

        JsonUtils.putStringIfNotEmpty(placementParams, "mediaId", mediaId);
        JsonUtils.putStringIfNotEmpty(placementParams, "placementId", placementId);

        if(adUnit != null) {
            JsonUtils.putStringIfNotEmpty(placementParams, "adUnit", adUnit.toCamelCase());
        }

        if(nativeType != null) {
            JsonUtils.putStringIfNotEmpty(placementParams, "nativeType", nativeType.toCamelCase());
        }

        JsonUtils.putStringIfNotEmpty(placementParams, "operation", eventType.getValue());
        JsonUtils.putStringIfNotEmpty(placementParams, "fetchId", fetchId);
        JsonUtils.putIntegerIfNotEmpty(placementParams, "placementWidth", placementWidth);
        JsonUtils.putIntegerIfNotEmpty(placementParams, "placementHeight", placementHeight);

        return placementParams;
    }

    public JSONObject buildEventParams(AdEventType adEventType, Rm.AdUnit adUnit, String placementId, String fetchId, String event, String videoTime) {
        // Event parameters reuse the route fields without native type or placement size, then add
        // the event name.
        JSONObject placementParams = buildPlacementParams(adEventType, null, adUnit, placementId, fetchId, null, null);
        JsonUtils.putStringIfNotEmpty(placementParams, "event", event);

        // The video time is sent only for close and click events; for any other event,
        // including null, it is dropped.
        if (closeEvent.equals(event) || clickEvent.equals(event)) {
            JsonUtils.putStringIfNotEmpty(placementParams, "videoClickTime", videoTime);
        }

        return placementParams;
    }

    /**
     * Timing values come from the Matrix3 entry BidCache.findBid returns for this unit and
     * placement. Each event type selects its own cells: AD_RECEIVED sends t0 to t3 from M00, M01,
     * M02 and M10, IMPRESSION sends t4 to t6, CLICK sends t7 and TIME sends t8. Any other type
     * gives an empty object, and no cached entry gives null.
     */
    public JSONObject buildTimingParams(AdEventType eventType, Rm.AdUnit adUnit, String placementId) {
        JSONObject result = new JSONObject();

        Matrix3 matrix = BidCache.findBid(adUnit, placementId);

        if(matrix == null) {
            return null;
        }

        if(AdEventType.AD_RECEIVED.equals(eventType)) {
            JsonUtils.putStringIfNotEmpty(result, "t0", String.valueOf(matrix.getM00()));
            JsonUtils.putStringIfNotEmpty(result, "t1", String.valueOf(matrix.getM01()));
            JsonUtils.putStringIfNotEmpty(result, "t2", String.valueOf(matrix.getM02()));
            JsonUtils.putStringIfNotEmpty(result, "t3", String.valueOf(matrix.getM10()));
        }

        if(AdEventType.IMPRESSION.equals(eventType)) {
            JsonUtils.putStringIfNotEmpty(result, "t4", String.valueOf(matrix.getM11()));
            JsonUtils.putStringIfNotEmpty(result, "t5", String.valueOf(matrix.getM12()));
            JsonUtils.putStringIfNotEmpty(result, "t6", String.valueOf(matrix.getM20()));
        }

        if(AdEventType.CLICK.equals(eventType)) {
            JsonUtils.putStringIfNotEmpty(result, "t7", String.valueOf(matrix.getM21()));
        }

        if(AdEventType.TIME.equals(eventType)) {
            JsonUtils.putStringIfNotEmpty(result, "t8", String.valueOf(matrix.getM22()));
        }

        return result;
    }

    /**
     * True when the package name is missing; the first call in the process also builds AppInfo
     * from this context.
     */
    public boolean isAppInfoMissing(Context context) {
        return AppInfo.getInstance(context).isBundleMissing();
    }

    public JSONObject getAppInfo(Context context) {
        return AppInfo.getInstance(context).toJson();
    }

    /**
     * DeviceInfo.getInstance also refreshes the location on every call after the first; any
     * failure is reported and becomes null so the rest of the payload can still be built.
     */
    public JSONObject getDeviceInfo(Context context) {
        JSONObject result = null;

        try {
            result = DeviceInfo.getInstance(context).toJson();
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setLocation("getDeviceInformation").build().sendInBackground();
        }

        return result;
    }

    /**
     * Passes the sdkName given to init; a null name there becomes "android".
     */
    public JSONObject getSdkInfo() {
       return SdkInfo.buildSdkInfo(sdkName);
    }

    /**
     * User details are optional, so a failure here is reported and becomes null instead of
     * aborting the request.
     */
    private JSONObject getUserInfo() {
        JSONObject result = null;

        try {
            result = UserInfo.getInstance().toJson();
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setLocation("getUserInformation").build().sendInBackground();
        }

        return result;
    }
}

/*
 * Builds the sdk block of ad requests from the caller's SDK name, or "android" when it is null,
 * plus a fixed version string.
 */
package rm.com.android.sdk.info;

import org.json.JSONException;
import org.json.JSONObject;

import rm.com.android.sdk.util.ErrorReport;

public final class SdkInfo {

    public static JSONObject buildSdkInfo(String sdkName) {
        JSONObject result = new JSONObject();

        try {
            result.put("name", sdkName == null ? "android" : sdkName);
        } catch (JSONException e) {
            e.printStackTrace();
            // Each put has its own try, so a failure on name still lets version be added; the
            // report location joins the key with the method label.
            new ErrorReport.ErrorReportBuilder(e).setLocation("name" + "getSdkInformationJson").build().sendInBackground();

        }

        try {
            result.put("version", "10.0.0");
        } catch (JSONException e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setLocation("version" + "getSdkInformationJson").build().sendInBackground();

        }

        return result;
    }
}

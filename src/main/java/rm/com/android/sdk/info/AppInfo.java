/*
 * Collects the host app's package name, app_name label, version code, version name and requested
 * permissions, and serializes them as the app block of ad requests. Everything is loaded once,
 * when the first getInstance call builds the shared instance; later calls return that object,
 * ignore their context, and never reload. The loaders run in a fixed order because the label
 * lookup and the package-info lookup both use the package name as their key, so loadPackageName
 * must run first.
 */
package rm.com.android.sdk.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import rm.com.android.sdk.util.ErrorReport;
import rm.com.android.sdk.util.JsonUtils;

public class AppInfo {
    private static AppInfo instance;

    private Context context;
    private String bundleIdentifier,
                   appName,
                   appVersion,
                   appVersionName;
    private JSONArray permissions;

    /**
     * True only when getPackageName gave null; AdRequest checks this first and returns no payload
     * when it holds.
     */
    public boolean isBundleMissing() {
        return (bundleIdentifier == null);
    }

    /**
     * Double-checked lazy creation: only the context from the first call is ever used, and it is
     * kept for the life of the process.
     */
    public static AppInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (AppInfo.class) {
                if (instance == null) {
                    instance = new AppInfo(context);
                }
            }
        }
        return instance;
    }

    private AppInfo (Context context) {
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;
        loadPackageName();
        loadAppName();
        loadVersionInfo();
    }

    /**
     * Keys are written through the JsonUtils IfNotEmpty helpers, which decide whether an absent
     * value still gets a key.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        JsonUtils.putStringIfNotEmpty(result, "bundle_identifier", bundleIdentifier);
        JsonUtils.putStringIfNotEmpty(result, "app_name", appName);
        JsonUtils.putStringIfNotEmpty(result, "app_version", appVersion);
        JsonUtils.putStringIfNotEmpty(result, "app_version_name", appVersionName);
        JsonUtils.putArrayIfNotEmpty(result, "permissions", permissions);

        return result;
    }

    private void loadPackageName() {
        bundleIdentifier = context.getPackageName();
    }

    private void loadAppName() {
        final Resources resources = context.getResources();
        // Resolves the app_name string in the host package; a host without one gives an empty name.
        appName = resources.getText(resources.getIdentifier("app_name", "string", bundleIdentifier), "").toString();
    }

    private void loadVersionInfo() {
        final PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            // GET_PERMISSIONS makes the system fill requestedPermissions; without the flag that
            // array is null and the permissions list would always be empty.
            packageInfo = pm.getPackageInfo(bundleIdentifier, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The lookup failure is printed and reported in the background, not rethrown.
            new ErrorReport.ErrorReportBuilder(e).setLocation("getAppVersionAndPermissions").build().sendInBackground();
        }

        final int versionCode = packageInfo.versionCode;
        final String[] requestedPermissionsArray = packageInfo.requestedPermissions;

        // The integer code is stored as text, e.g. versionCode 42 becomes "42".
        appVersion = Integer.toString(versionCode);
        appVersionName = packageInfo.versionName;
        // An app that requests no permissions has a null array, which becomes an empty JSONArray
        // rather than null.
        permissions = requestedPermissionsArray == null ? new JSONArray()
                : new JSONArray(Arrays.asList(requestedPermissionsArray));
    }
}

/*
 * Gathers device metadata for ad requests: screen metrics, build and locale data, the default
 * browser package, the advertising ID, and the last known location when remote config enables
 * geolocation. The first getInstance call loads all of it once; each later call reloads only the
 * location before returning the shared instance. toJson serializes the cached fields, except
 * orientation, which it reads fresh from the window manager on every call. The advertising and
 * location loaders cast the stored context to Activity; in the advertising loader a failed cast is
 * caught and logged.
 */
package rm.com.android.sdk.info;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Locale;

import org.json.JSONObject;

import rm.com.android.sdk.util.AdvertisingIdHelper;
import rm.com.android.sdk.util.JsonUtils;
import rm.com.android.sdk.util.RemoteConfig;

/**
 * DeviceInfo represents a singleton of metadata values related to the device.
 */
@SuppressWarnings("unused")
public class DeviceInfo {

    /* Singleton instance */
    private static DeviceInfo instance;

    private Context context;
    /**
     * Static, and replaced in initialize by the resources' own metrics object; the empty instance
     * created here holds no real values.
     */
    private static DisplayMetrics displayMetrics = new DisplayMetrics();

    /* Screen Information */
    private JSONObject screen;
    private int width, height, densityDpi;
    private float density;

    /* Build/Version Information */
    private String manufacturer, model, osVersion, apiLevel, locale, browser;

    /* Advertising Information */
    private String advertisingId, limitAdTracking;

    /* Location Information */
    private JSONObject location;

    /**
     * Unlike AppInfo and UserInfo, a call that finds the instance already built refreshes the
     * location, so each request after the first carries the newest last-known fix.
     */
    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo(context);
                }
            }
        } else {
            instance.refresh();
        }

        return instance;
    }
    private DeviceInfo(Context context) {
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;
        // The metrics must be assigned before loadScreenInfo, which reads every screen value from
        // them.
        displayMetrics = context.getResources().getDisplayMetrics();
        loadScreenInfo();
        loadBuildInfo();
        loadAdvertisingInfo();
        loadLocation();
    }

    private void refresh() {
        loadLocation();
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        JsonUtils.putJsonIfNotEmpty(result, "screen", screen);
        JsonUtils.putStringIfNotEmpty(result, "orientation", getOrientation());
        JsonUtils.putStringIfNotEmpty(result, "manufacturer", manufacturer);
        JsonUtils.putStringIfNotEmpty(result, "model", model);
        JsonUtils.putStringIfNotEmpty(result, "api", apiLevel);
        JsonUtils.putStringIfNotEmpty(result, "os_version", osVersion);
        JsonUtils.putStringIfNotEmpty(result, "locale", locale);
        JsonUtils.putStringIfNotEmpty(result, "browser", browser);
        JsonUtils.putStringIfNotEmpty(result, "identifier_for_advertising", advertisingId);
        JsonUtils.putStringIfNotEmpty(result, "limit_ad_tracking", limitAdTracking);
        JsonUtils.putJsonIfNotEmpty(result, "location", location);

        return result;
    }

    /**
     * Values are sent as strings in pixels, with scale the density factor, e.g. a 1080x1920
     * display at density 3.0 gives width "1080", height "1920", scale "3.0".
     */
    private void loadScreenInfo() {
        screen = new JSONObject();

        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
        density = displayMetrics.density;
        densityDpi = displayMetrics.densityDpi;

        JsonUtils.putStringIfNotEmpty(screen, "width", Integer.toString(width));
        JsonUtils.putStringIfNotEmpty(screen, "height", Integer.toString(height));
        JsonUtils.putStringIfNotEmpty(screen, "scale", Float.toString(density));
        JsonUtils.putStringIfNotEmpty(screen, "density_dpi", Integer.toString(densityDpi));
    }

    /**
     * Maps the default display's rotation constant to degrees as text, so ROTATION_90 gives "90";
     * any value outside the four constants gives "-1". It is queried on each toJson call rather
     * than cached, so the value follows rotation changes.
     */
    public String getOrientation(){
        String orientation = null;

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int orientationCode = windowManager.getDefaultDisplay().getRotation();

        if (orientationCode == Surface.ROTATION_0) {
            orientation= "0";
        } else if (orientationCode == Surface.ROTATION_90) {
            orientation= "90";
        } else if (orientationCode == Surface.ROTATION_180) {
            orientation= "180";
        } else if (orientationCode == Surface.ROTATION_270) {
            orientation= "270";
        } else {
            orientation="-1";
        }

        return orientation;
    }

    private void loadBuildInfo() {
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        apiLevel = Integer.toString(Build.VERSION.SDK_INT);
        // Locale.toString joins language and country with an underscore; replacing it gives tags
        // such as en-US instead of en_US.
        locale = Locale.getDefault().toString().replace('_', '-');

        // Resolving a generic http view intent names the package that would handle links by
        // default; with none, no browser is sent.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        final PackageManager pm = context.getPackageManager();
        final ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        browser = resolveInfo == null ? null : resolveInfo.activityInfo.packageName;
    }

    private void loadAdvertisingInfo() {
        try {
            // The cast and the lookup both sit inside the try, so a non-Activity context or a
            // failed lookup leaves both advertising fields unset and only logs the message.
            final AdvertisingIdHelper.AdvertisingIdInfo advertisingIdInfo = AdvertisingIdHelper.getAdvertisingIdInfo((Activity) context);

            if(advertisingIdInfo != null) {
                // Stored as the text "true" or "false".
                limitAdTracking = Boolean.toString(advertisingIdInfo.isLimitAdTrackingEnabled());
                advertisingId = advertisingIdInfo.getId();
            }
        } catch (Exception e) {
            Log.d("AdvertisingIdClient", String.valueOf(e.getMessage()));
        }
    }

    private void loadLocation() {
        // With geolocation off, location keeps whatever an earlier load stored, which is null if
        // none ever ran.
        if(RemoteConfig.geolocationEnabled) {
            Location mostAccurateLocation = null, gpsLocation = null, networkLocation = null;

            // The new object is created before any early return, so a refresh that finds no fix
            // replaces an older location with an empty object.
            location = new JSONObject();

            Activity context = (Activity) this.context;
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if(locationManager == null){ return; }

            // Each provider is read only when its permission is granted: the GPS fix needs fine
            // location, the network fix needs coarse location.
            boolean locationPermissionFineDenied = context.checkCallingOrSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
            boolean locationPermissionCoarseDenied = context.checkCallingOrSelfPermission(permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;

            if(!locationPermissionFineDenied) {
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if(!locationPermissionCoarseDenied) {
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if(gpsLocation == null && networkLocation == null) { return; }
            if(gpsLocation == null) { putLocation(this.location, networkLocation); return; }
            if(networkLocation == null) { putLocation(this.location, gpsLocation); return; }

            // Both fixes exist: use the more recent one, GPS on a tie
            mostAccurateLocation = gpsLocation;
            // getTime is epoch milliseconds, so a network fix stamped 1000 replaces a GPS fix
            // stamped 900.
            if(gpsLocation.getTime() < networkLocation.getTime()) {
                mostAccurateLocation = networkLocation;
            }

            this.putLocation(this.location, mostAccurateLocation);
        }
    }

    /**
     * Writes latitude, longitude and accuracy in metres as strings into the given object,
     * replacing any earlier values under those keys.
     */
    private void putLocation(JSONObject object, Location location) {
        JsonUtils.putStringIfNotEmpty(object, "latitude", Double.toString(location.getLatitude()));
        JsonUtils.putStringIfNotEmpty(object, "longitude", Double.toString(location.getLongitude()));
        JsonUtils.putStringIfNotEmpty(object, "accuracy", Float.toString(location.getAccuracy()));
    }
}

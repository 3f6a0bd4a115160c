package rm.com.android.sdk.util;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to deal with putting values onto a json object
 * and avoiding putting null nor empty values.
 */
public class JsonUtils {

    /**
     * Helper method for putting non null nor empty strings
     *
     * @param json  object
     * @param name  name of the parameter
     * @param value value to be set
     */
    public static void putStringIfNotEmpty(JSONObject json, String name, String value) {
        // Empty names or values are skipped, so an empty string is never written.
        if (json != null &&
                !TextUtils.isEmpty(name) &&
                !TextUtils.isEmpty(value)) {
            try {
                json.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e)
                        .setLocation("putIfNotEmpty")
                        .build().sendInBackground();
            }
        }
    }

    /**
     * Helper method for putting non null integers
     *
     * @param json  object
     * @param name  name of the parameter
     * @param value value to be set
     */
    public static void putIntegerIfNotEmpty(JSONObject json, String name, Integer value) {
        if (json != null &&
                !SdkUtils.isNullOrEmpty(name) &&
                value != null) {
            try {
                json.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e)
                        .setLocation("putIfNotEmpty")
                        .build().sendInBackground();
            }
        }
    }

    /**
     * Helper method for putting json array into a json object if the array
     * has more than 0 elements.
     *
     * @param json  object
     * @param name  name of the parameter
     * @param value value to be set. Will not be set if the value is null or has 0 elements.
     */
    public static void putArrayIfNotEmpty(JSONObject json, String name, JSONArray value) {
        if (json != null &&
                !TextUtils.isEmpty(name) &&
                value != null &&
                value.length() > 0) {
            try {
                json.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e)
                        .setLocation("putArrayIfNotEmpty")
                        .build().sendInBackground();
            }
        }
    }

    /**
     * Helper method for putting a json into a json of the object
     *
     * @param json  object
     * @param name  name of the parameter
     * @param value value to be set. Will not be set if the value is null or has 0 elements.
     */
    public static void putJsonIfNotEmpty(JSONObject json, String name, JSONObject value) {
        if (json != null &&
                !TextUtils.isEmpty(name) &&
                value != null &&
                value.length() > 0) {
            try {
                json.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e)
                        .setLocation("putJsonIfNotEmpty")
                    .build().sendInBackground();
            }
        }
    }


    /**
     * Helper method for getting a value as string
     * Catches the errors returned by the json object
     *
     * @param jsonObject
     * @param valueName
     * @return a String or null
     */
    public static String getString(JSONObject jsonObject, String valueName) {

        if (jsonObject != null && jsonObject.has(valueName)) {
            try {
                // A number or boolean comes back as its text; a JSON null as null.
                return jsonObject.isNull(valueName) ? null : jsonObject.getString(valueName);
            } catch (JSONException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e)
                        .setLocation("getStringFromJson")
                        .build().sendInBackground();

                return null;
            }
        }

        return null;
    }

    /**
     * Helper method for getting a value as int
     * Catches the errors returned by the json object
     *
     * @param jsonObject
     * @param valueName
     * @return an int or -1
     */
    public static int getInt(JSONObject jsonObject, String valueName) {

        if (jsonObject != null && jsonObject.has(valueName)) {
            try {
                // Any number is narrowed to int; a value that is no number, and a missing key,
                // give -1.
                return jsonObject.getInt(valueName);
            } catch (JSONException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e)
                        .setLocation("getIntFromJson")
                        .build().sendInBackground();

                return -1;
            }
        }

        return -1;
    }

    public static double getDouble(JSONObject jsonObject, String valueName) {

        if (jsonObject != null && jsonObject.has(valueName)) {
            try {
                // Integers are widened; any other type, such as a numeric string, returns -1,
                // which is also the missing-key value.
                if (jsonObject.get(valueName) instanceof Double) {
                    return (Double) jsonObject.get(valueName);
                } else if (jsonObject.get(valueName) instanceof Integer) {
                    return 1.0 * (Integer) jsonObject.get(valueName);
                } else
                    return -1;
            } catch (JSONException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e)
                        .setLocation("getDoubleFromJson")
                        .build().sendInBackground();

                return -1;
            }
        }

        return -1;
    }

    public static boolean getBoolean(JSONObject jsonObject, String valueName, boolean defaultValue) {

        if (jsonObject != null && jsonObject.has(valueName)) {
            try {
                // The value is read as a string and parsed, falling back to defaultValue.
                return SdkUtils.parseBoolean(jsonObject.getString(valueName), defaultValue);
            } catch (JSONException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e)
                        .setLocation("getBooleanFromJson")
                        .build().sendInBackground();

                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Helper method for getting a value as jsonObject
     * Catches the errors returned by the json object
     *
     * @param jsonObject
     * @param valueName
     * @return a jsonObject or null
     */
    public static JSONObject getJson(JSONObject jsonObject, String valueName) {

        if (jsonObject != null && jsonObject.has(valueName)) {
            try {
                return jsonObject.isNull(valueName) ? null : (JSONObject) jsonObject.get(valueName);
            } catch (JSONException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e)
                        .setLocation("getJsonFromJson")
                        .build().sendInBackground();

                return null;
            }
        }

        return null;
    }

    /**
     * Helper method for getting a value as jsonArray
     * Catches the errors returned by the json object
     *
     * @param jsonObject
     * @param valueName
     * @return a jsonArray or null
     */
    public static JSONArray getArray(JSONObject jsonObject, String valueName) {

        if (jsonObject != null && jsonObject.has(valueName)) {
            try {
                return jsonObject.isNull(valueName) ? null : (JSONArray) jsonObject.get(valueName);
            } catch (JSONException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e)
                        .setLocation("getArrayFromJson")
                        .build().sendInBackground();

                return null;
            }
        }

        return null;
    }

    public static ArrayList<String> toStringList(JSONArray jsonArray) {
        ArrayList<String> result = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Each element is converted by toString, so numbers and nested objects become
                    // text; a read error ends the list early.
                    result.add(jsonArray.get(i).toString());
                } catch (JSONException e) {
                    break;
                }
            }
        }
        return result;
    }
}

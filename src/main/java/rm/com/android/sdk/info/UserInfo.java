/*
 * Holds optional user details that the host app sets on one shared instance through the setters,
 * and that AdRequest reads through toJson for each request. Setters store values without checks;
 * toJson decides what to send, skipping unset or empty strings, negative age bounds, a null
 * birthday, an empty interest list and a missing gender.
 */
package rm.com.android.sdk.info;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.util.JsonUtils;

/**
 * UserInfo represents the metadata values related to the user.
 */
@SuppressWarnings("unused")
public class UserInfo {

    private static UserInfo instance;

    private String email;
    private String userPage;
    /**
     * -1 marks an unset bound; toJson sends a bound only when it is 0 or above, so a caller can
     * clear one by setting -1.
     */
    private int ageRangeMax = -1;
    private int ageRangeMin = -1;
    private GregorianCalendar birthday;
    private List<String> interests;
    private Rm.RMUserGender gender;

    public static UserInfo getInstance() {
        if (instance == null) {
            synchronized (UserInfo.class) {
                if (instance == null) {
                    instance = new UserInfo();
                }
            }
        }
        return instance;
    }

    private UserInfo() {}

    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        // Both null and empty strings are skipped, so setting "" removes the email from later
        // payloads.
        if(email != null && !TextUtils.isEmpty(email)) {
            JsonUtils.putStringIfNotEmpty(result, "user_email", email);
        }

        if(userPage != null && !TextUtils.isEmpty(userPage)) {
            JsonUtils.putStringIfNotEmpty(result, "user_page", userPage);
        }

        if (ageRangeMax > -1) {
            JsonUtils.putIntegerIfNotEmpty(result, "age_range_max", ageRangeMax);
        }

        if (ageRangeMin > -1) {
            JsonUtils.putIntegerIfNotEmpty(result, "age_range_min", ageRangeMin);
        }

        if (birthday != null) {
            // The formatter uses the birthday's own calendar, so its time zone decides the date
            // fields, e.g. a calendar set to 7 March 1990 gives "1990-03-07".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setCalendar(birthday);
            JsonUtils.putStringIfNotEmpty(result, "birthday", format.format(birthday.getTime()));
        }

        if (interests != null && interests.size() > 0) {
            // The setter keeps the caller's list itself, so changes made to that list after
            // setInterests appear in the next toJson.
            JSONArray interestsJson = new JSONArray(interests);
            JsonUtils.putArrayIfNotEmpty(result, "interests", interestsJson);
        }

        if (gender != null && gender.toString() != null && !TextUtils.isEmpty(gender.toString())) {
            // Gender is sent as the lowercased toString of the value, skipped when that text is
            // null or empty.
            JsonUtils.putStringIfNotEmpty(result, "gender", gender.toString().toLowerCase());
        }

        return result;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserPage(String userPage) {
        this.userPage = userPage;
    }

    public void setAgeRangeMax(int ageRangeMax) {
        this.ageRangeMax = ageRangeMax;
    }

    public void setAgeRangeMin(int ageRangeMin) {
        this.ageRangeMin = ageRangeMin;
    }

    public void setBirthday(GregorianCalendar birthday) {
        this.birthday = birthday;
    }

    public void setInterests(List<String> interests) {
        this.interests = interests;
    }

    public void setGender(Rm.RMUserGender gender) {
        this.gender = gender;
    }
}

/*
 * Sets every user targeting field before caching a link, then parses the first fetch the server
 * recorded and checks its route, app, device, sdk and social parts. The social part must carry
 * each setter's value, with the gender in lower case, the birthday as year-month-day and the
 * interests as a JSON array in list order.
 */
package rm.com.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Map;

import adserver.AdServerStub;

public class InitTargetingTest extends SdkTestSupport {

    @Test
    public void targetingReachesTheSocialPartOfEveryRequest() throws Exception {
        Rm.setUserEmail("user@example.com");
        Rm.setUserGender(Rm.RMUserGender.FEMALE);
        Rm.setUserPage("https://social.example/user");
        // Max is set before min, and both still arrive as given.
        Rm.setUserAgeRangeMax(40);
        Rm.setUserAgeRangeMin(20);
        // Calendar months are zero-based, so month index 2 comes out as 03 in the birthday
        // asserted below.
        Rm.setUserBirthday(new GregorianCalendar(1990, 2, 7));
        Rm.setUserInterests(Arrays.asList("music", "games"));

        Heard heard = new Heard();
        Rm.cacheLink("link-1", heard);
        await(() -> heard.has("received"));

        AdServerStub.Request fetch = server.operations("fetch").get(0);
        JSONObject body = new JSONObject(fetch.body);
        assertEquals(MEDIA_ID, body.getJSONObject("route").getString("mediaId"));
        assertEquals("link", body.getJSONObject("route").getString("adUnit"));
        assertEquals("rm.com.android.sdk", body.getJSONObject("app").getString("bundle_identifier"));
        assertEquals("Rm SDK", body.getJSONObject("app").getString("app_name"));
        // getString throws if the key is absent, so this line fails whenever the device part has
        // no browser.
        assertNotNull(body.getJSONObject("device").getString("browser"));
        assertEquals("android", body.getJSONObject("sdk").getString("name"));
        JSONObject social = body.getJSONObject("social");
        assertEquals("user@example.com", social.getString("user_email"));
        assertEquals("female", social.getString("gender"));
        assertEquals("https://social.example/user", social.getString("user_page"));
        assertEquals(40, social.getInt("age_range_max"));
        assertEquals(20, social.getInt("age_range_min"));
        assertEquals("1990-03-07", social.getString("birthday"));
        // Index 1 holds the second interest, which shows the array keeps the list's order.
        assertEquals("games", social.getJSONArray("interests").getString(1));
    }
}

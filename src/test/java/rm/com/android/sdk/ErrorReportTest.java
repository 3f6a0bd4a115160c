/*
 * Checks what reaches the error endpoint in two cases: an unparseable ad response for a banner,
 * and a hand-built report whose cause chain must be read down to its innermost throwable. Each
 * check polls the requests the server recorded on the errors path until a matching body appears.
 */
package rm.com.android.sdk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import adserver.AdServerStub;
import rm.com.android.sdk.util.ErrorReport;

public class ErrorReportTest extends SdkTestSupport {

    @Test
    public void anUnreadableResponseIsReportedToTheErrorEndpoint() {
        Heard cache = new Heard();
        Rm.cacheBanner("banner-bad", cache);
        // Heard prefixes callbacks made off the main thread with offMain:, so this prefix matches
        // only a not-received callback on the main looper.
        await(() -> cache.hasPrefix("notReceived:"));
        assertTrue(cache.has("notReceived:Error parsing response body into JSONObject"));
        String errors = "/api/v4/mobile_apps/" + MEDIA_ID + "/errors.json";
        await(() -> {
            for (AdServerStub.Request report : server.paths(errors)) {
                // A report counts only if it names both the failing step and the placement.
                if (report.body.contains("createAndStoreModel1") && report.body.contains("banner-bad")) return true;
            }
            return false;
        });

        // Every throwable of the chain is read, even one without frames
        Exception outer = new Exception("outer", new Exception("middle", new IllegalStateException("inner")));
        // The outer throwable has no frames, so the inner exception's text can show up only if the
        // causes beneath it are read as well.
        outer.setStackTrace(new StackTraceElement[0]);
        new ErrorReport.ErrorReportBuilder(outer).setLocation("chain").build().sendInBackground();
        await(() -> {
            for (AdServerStub.Request report : server.paths(errors)) {
                // The first report holding the location decides each poll: if it lacks the inner
                // exception, the poll keeps failing until the wait times out.
                if (report.body.contains("chain")) return report.body.contains("IllegalStateException: inner");
            }
            return false;
        });
    }
}

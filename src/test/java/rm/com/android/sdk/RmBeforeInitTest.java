/*
 * Runs without SdkTestSupport's setup, so no Rm.init happens here. Caching a banner must then end
 * in a not-received callback on the main looper, with the SDK's fixed message, and leave nothing
 * loaded.
 */
package rm.com.android.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RmBeforeInitTest {

    @Test
    public void cachingBeforeInitEndsInNotReceived() {
        SdkTestSupport.Heard heard = new SdkTestSupport.Heard();
        Rm.cacheBanner("banner-1", heard);
        SdkTestSupport.await(() -> heard.hasPrefix("notReceived:"));
        assertFalse(Rm.isBannerLoaded("banner-1"));
        assertTrue(heard.has("notReceived:Caching Banner failed for unkown reason"));
    }
}

package rm.com.android.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import rm.com.android.sdk.bid.error.BidException;
import rm.com.android.sdk.network.Sha1Hasher;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

    @Test
    public void aSavedImageIsFoundAgainByItsUrl() {
        String url = "http://ads.test/images/a.png";
        ImageSaver saver = new ImageSaver(context);
        assertNull(saver.loadImagePath(url));
        saver.save(bitmap, url, false);
        File saved = new File(context.getFilesDir(), "ads/" + Sha1Hasher.sha1(url));
        assertEquals(saved.getAbsolutePath(), saver.loadImagePath(url));
        assertNotNull(new AdDownloader(context).getBitmap(url));
        assertNull(saver.loadImagePath("http://ads.test/images/b.png"));
        // A character outside the basic plane is two chars but one byte in the hashed name
        String emoji = "http://ads.test/images/\uD83D\uDE00.png";
        saver.save(bitmap, emoji, false);
        assertNotNull(saver.loadImagePath(emoji));
    }

    @Test
    public void theCacheDirectoryTakesImagesTheFilesDirectoryCannot() throws Exception {
        assertTrue(new File(context.getFilesDir(), "ads").createNewFile());
        String url = "http://ads.test/images/c.png";
        new ImageSaver(context).save(bitmap, url, false);
        File saved = new File(context.getCacheDir(), "ads/" + Sha1Hasher.sha1(url));
        assertEquals(saved.getAbsolutePath(), new ImageSaver(context).loadImagePath(url));
    }

    @Test
    public void aFailedDownloadEndsInBidException() {
        BidException failure = assertThrows(BidException.class,
                () -> new AdDownloader(context).downloadImage("not a url"));
        assertEquals("Failed to download image from url", failure.toString());
    }
}

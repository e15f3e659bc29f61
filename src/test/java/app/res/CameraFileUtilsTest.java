/*
 * Checks CameraFileUtils.createImageUri under Robolectric. The URI must use the content scheme and
 * the app's file provider authority, and its last segment must name a JPEG file that already
 * exists in the activity's cache directory.
 */
package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import co.uk.priririo.sports.betway.cap.AppHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An image file in the cache and its FileProvider URI. */
@RunWith(RobolectricTestRunner.class)
public class CameraFileUtilsTest {

    @Test
    public void createsAnImageInTheCacheSharedThroughTheFileProvider() throws Exception {
        // prepare clears FileProvider's cached paths, so the URI is built against this run's cache
        // directory rather than a directory from an earlier run.
        AppHost.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Uri uri = CameraFileUtils.createImageUri(activity, activity.getPackageName());
        assertEquals("content", uri.getScheme());
        assertEquals("co.uk.priririo.sports.betway.cap.fileprovider", uri.getAuthority());
        String name = uri.getLastPathSegment();
        // Expects JPEG_, eight digits, an underscore, six digits, an underscore, any text, then
        // .jpg. The name itself is the failure message.
        assertTrue(name, name.matches("JPEG_\\d{8}_\\d{6}_.*\\.jpg"));
        assertTrue(new File(activity.getCacheDir(), name).isFile());
    }
}

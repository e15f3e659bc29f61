/*
 * Creates an empty, uniquely named JPEG file in the app's cache directory and exposes it as a
 * content URI through a FileProvider registered under the given authority plus ".fileprovider".
 */
package app.res;

import android.app.Activity;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class CameraFileUtils {
    /** Create an image file. */
    public static File createImageFile(Activity context, Date date) throws IOException {
        // Uses the default locale and time zone, so the stamp is in local time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timestamp = dateFormat.format(date);
        String imageFileName = "JPEG_" + timestamp + "_";
        File storageDir = context.getCacheDir();
        // createTempFile inserts random digits between prefix and suffix, so two calls within the
        // same second still get distinct names, such as JPEG_<stamp>_<digits>.jpg.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    public static Uri createImageUri(Activity context, String authority) throws IOException {
        File image = createImageFile(context, new Date());
        return FileProvider.getUriForFile(
                context,
                authority + ".fileprovider",
                image
        );
    }

}

/*
 * Downloads an APK into the app's cache and later hands that file to the system package installer.
 * Progress and failures are reported to the web layer over the Capacitor bridge. download streams
 * the HTTP response into the single path from apkFile and sends a progress fraction after each
 * chunk. install opens the installer on that same path, so it has something to install only after
 * a download has finished. Status and error messages share one JSON envelope and are delivered by
 * evaluating a JavaScript call in the WebView.
 */
package echo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class AppUpdater {

    private Bridge bridge;
    private Context context;
    private ConnectionFactory connectionFactory;
    private FileStreamFactory fileFactory;

    public AppUpdater(Bridge bridge, Context context, ConnectionFactory connectionFactory, FileStreamFactory fileFactory) {
        this.bridge = bridge;
        this.context = context;
        this.connectionFactory = connectionFactory;
        this.fileFactory = fileFactory;
    }

    private File apkFile() {
        File cacheDir = context.getCacheDir();
        File apkDir = new File(cacheDir, "apk");
        if (!apkDir.exists()) {
            apkDir.mkdirs();
        }
        return new File(apkDir, "app-update.apk");
    }

    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".fileprovider". getUriForFile throws if that
        // provider does not cover this cache file, and install then reports the error.
        Uri apkUri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider",
                apkFile());
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    private void reportError(String message) {
        JSObject obj = new JSObject();

        obj.put("Id", java.util.UUID.randomUUID().toString());
        obj.put("Name", "IN_APP_UPDATE_ERROR");
        obj.put("SenderId", "SampleAppApplication");
        obj.put("Origin", "SampleApp_Android");
        obj.put("Type", "REQUEST");
        obj.put("Body", message);
        obj.put("Error", message);

        sendToWeb(obj);

        Log.d("In App Update", "Error Reported: " + message);
    }

    /**
     * progress is a fraction of the whole, with 1 meaning done. The log scales it, so 0.25 shows
     * as 25.0%.
     */
    private void reportProgress(double progress) {
        JSObject obj = new JSObject();

        obj.put("Id", java.util.UUID.randomUUID().toString());
        obj.put("Name", "IN_APP_UPDATE_STATUS");
        obj.put("SenderId", "SampleAppApplication");
        obj.put("Origin", "SampleApp_Android");
        obj.put("Type", "REQUEST");
        obj.put("Body", progress);

        sendToWeb(obj);

        Log.d("In App Update", "Download Progress: " + progress * 100 + "%");
    }

    private void sendToWeb(JSONObject message) {

        try {
            // The JSON text, indented by four spaces, is pasted directly as the argument of a
            // JavaScript call. Any failure here is only logged.
            String jsStr = message.toString( 4 );

            bridge.eval("nativeBridge.WindowPostMessage(" + jsStr + ")", null);
        } catch (Exception ex) {
            Log.e("In App Update",
                    "Could not send message to web: " + ex.getMessage());
        }
    }

    /**
     * Every exception is caught and reported to the web layer as one generic error, so callers
     * never see a failure thrown.
     */
    public void download(String uri) {
        HttpURLConnection httpConn = null;
        FileOutputStream output = null;
        InputStream input = null;
        try {
            httpConn = connectionFactory.openConnection(uri);

            httpConn.setRequestMethod("GET");
            // Asking for an uncompressed body keeps the bytes read equal to the reported
            // Content-Length, which progress divides by.
            httpConn.setRequestProperty("Accept-Encoding", "identity");

            httpConn.connect();

            int fileLength = httpConn.getContentLength();

            // Fallback size when the server does not report a length
            if (fileLength < 0) {
                // Example: a 10,000,000 byte body of unknown length reaches only about 0.30 here,
                // and the final report below jumps to 1.
                fileLength = 33303535;
            }


            output = fileFactory.openOutput(apkFile());

            input = httpConn.getInputStream();

            byte data[] = new byte[1024 * 240];

            long total = 0;
            double progress = 0;

            int count;

            while ((count = input.read(data)) > 0) {
                total += count;

                output.write(data, 0, count);

                progress = (double)total / fileLength;
                reportProgress(progress);
            }

            // Completion is reported even when the byte count differs from the expected length,
            // including an empty body, which leaves progress at 0.
            if (progress != 1) {
                reportProgress(1);
            }

            output.close();

            httpConn.disconnect();
        } catch (Exception err) {
            reportError("Could not download update");
        } finally {
            // Also after a failed read or write. Closing a closed stream again does nothing.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception ignored) {
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

    }

    /**
     * On Android 8.0 and later, installing needs the user's permission for unknown sources.
     * Without it, this call only opens that settings screen and installs nothing. The cast needs
     * context to be an Activity, and any exception is reported as an install error.
     */
    public void install() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //First Check the permission
                if (!context.getPackageManager().canRequestPackageInstalls()) {
                    //asking the user to grant permission

                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
                    ((Activity)context).startActivityForResult(intent, 1234);
                } else {
                    // Else directly install the apk
                    installApk();
                }
            } else {
                installApk();
            }
        } catch (Exception err) {
            reportError("Could not install update");
        }
    }
}

/*
 * Tests the in-app update flow under Robolectric. A local HTTP server serves a 300 KiB payload,
 * the web side asks the Echo plugin to download it, and the test reads both the JavaScript posted
 * back to the web view and the file written under the cache directory. Each test gets its own
 * server on a free port and a main activity launched through AppHost. The install step runs twice,
 * first with unknown-source installs disallowed and then allowed. A second test drives the updater
 * directly to read its logged progress and its error message for a missing file.
 */
package co.uk.priririo.sports.betway.cap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import echo.AppUpdater;
import echo.ConnectionFactory;
import echo.FileStreamFactory;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** In-app update: download with progress to the web, errors, and install. */
@RunWith(RobolectricTestRunner.class)
public class InAppUpdateTest {
    /**
     * All bytes are zero except the last, which setup sets, so a download that is cut short fails
     * the byte comparison. At 300 * 1024 = 307 200 bytes, the progress test expects at least two
     * reports from it.
     */
    private static final byte[] APK = new byte[300 * 1024];
    private HttpServer server;
    private String apkUrl;
    private MainActivity main;

    @Before
    public void serveUpdateAndLaunch() throws Exception {
        APK[APK.length - 1] = 7;
        // Port 0 lets the system pick a free port, which is read back below to build apkUrl.
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/app.apk", exchange -> {
            // A fixed length, rather than 0 (which HttpServer treats as chunked), gives the client
            // the size in Content-Length.
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK);
            }
        });
        server.start();
        apkUrl = "http://localhost:" + server.getAddress().getPort() + "/app.apk";
        AppHost.prepare();
        main = AppHost.launchMain();
    }

    @After
    public void stop() {
        server.stop(0);
        main.hideSplashScreen();
    }

    private String lastMessageToWeb() {
        // Queued main-looper work runs first, because messages to the web are evaluated there. The
        // result may be null until some script has been evaluated.
        AppHost.idleMain();
        return shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    private File apkFile() {
        // The updater writes the download to this path in the cache directory, and the install
        // intent's content URI below points at the same path.
        return new File(main.getCacheDir(), "apk/app-update.apk");
    }

    @Test
    public void theWebDownloadsAndInstallsAnUpdate() throws Exception {
        WebCaller web = new WebCaller(main);
        // The call only starts the download. Its answer is an immediate "success", and progress
        // arrives later as posted messages.
        web.call("Echo", "requestDownloadInAppUpdate", new JSObject().put("url", apkUrl));
        assertEquals("success", web.answer().getString("value"));
        // Polls up to 100 times with 50 ms sleeps, about 5 s in all, until a status message
        // carries Body 1. String.valueOf turns a null result into "null", so contains cannot
        // throw.
        for (int i = 0; i < 100 && !String.valueOf(lastMessageToWeb()).contains("\"Body\": 1"); i++) {
            Thread.sleep(50);
        }
        assertTrue(lastMessageToWeb().startsWith("nativeBridge.WindowPostMessage("));
        assertTrue(lastMessageToWeb().contains("\"Name\": \"IN_APP_UPDATE_STATUS\""));
        assertArrayEquals(APK, Files.readAllBytes(apkFile().toPath()));

        // Installs from unknown sources are not allowed yet: their settings page opens.
        shadowOf(main).clearNextStartedActivities(); // the start's notification permission request
        web.call("Echo", "requestInstallInAppUpdate", new JSObject());
        web.answer();
        // The settings page is started after the call has answered, so the test waits up to 5 s
        // for a started activity.
        AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, Duration.ofSeconds(5));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:co.uk.priririo.sports.betway.cap", settings.getDataString());

        // The package manager now reports installs as allowed, so the same call takes the install
        // branch.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        web.call("Echo", "requestInstallInAppUpdate", new JSObject());
        web.answer();
        AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, Duration.ofSeconds(5));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets the file as a content URI under cache/apk from the app's file
        // provider, with a read grant, rather than as a file path.
        assertEquals("content://co.uk.priririo.sports.betway.cap.fileprovider/cache/apk/app-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void progressRisesToOneAndAFailedDownloadReportsAnError() {
        // The updater is built with real connection and stream factories. The assertions right
        // after download assume it has finished by the time the call returns.
        AppUpdater updater = new AppUpdater(main.getBridge(), main, new ConnectionFactory(), new FileStreamFactory());
        updater.download(apkUrl);
        List<String> progress = ShadowLog.getLogsForTag("In App Update").stream().map(log -> log.msg)
                .collect(Collectors.toList());
        assertTrue(progress.size() >= 2);
        // The first report is a partial percentage such as 12.3%, never 100.0%, so progress is
        // reported during the transfer and not only at its end.
        assertTrue(progress.get(0).matches("Download Progress: [0-9.]+%") && !progress.get(0).endsWith(" 100.0%"));
        assertEquals("Download Progress: 100.0%", progress.get(progress.size() - 1));

        // The server has no context for /missing.apk, so HttpServer answers 404 and the updater
        // posts an error message to the web.
        updater.download("http://localhost:" + server.getAddress().getPort() + "/missing.apk");
        assertTrue(lastMessageToWeb().contains("\"Name\": \"IN_APP_UPDATE_ERROR\""));
        assertTrue(lastMessageToWeb().contains("\"Error\": \"Could not download update\""));
    }
}

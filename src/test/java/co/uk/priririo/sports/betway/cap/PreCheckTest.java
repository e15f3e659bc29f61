package co.uk.priririo.sports.betway.cap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.velvetec.precheck.client.VelveTecPreCheckClient;
import com.velvetec.precheck.client.VelveTecPreCheckClientListener;
import com.velvetec.precheck.model.PreCheckClientConfig;
import com.velvetec.precheck.model.PreCheckClientConfigParameter;
import com.velvetec.precheck.util.ConfigurationUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import standin.PreCheckServer;

/** The pre-check screen and the pre-check SDK client against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PreCheckTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Static and shared by all tests; started once on its fixed PORT.
     */
    private static PreCheckServer server;
    private Application app;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = new PreCheckServer(PreCheckServer.PORT, Path.of("stubs/data/pre-check.json"));
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Before
    public void placeDeviceInNewJersey() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with a fresh GPS fix as the last known location.
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, newJerseyFix());
    }

    private static Location newJerseyFix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.2);
        location.setLongitude(-74.5);
        // Stamping the fix with the current elapsed realtime makes it fresh; advancing the clock
        // later makes it stale.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Waits for the client's scan for a fresh fix, then lets the given time pass on the device's clock. */
    private void scanFor(long millis) throws InterruptedException {
        // Location update listeners appear only once the client starts scanning, so the wait comes
        // before any time is let pass.
        await(() -> !locations().getLocationUpdateListeners().isEmpty());
        // idleFor moves the main looper's clock forward and runs any scan timeouts that fall
        // within the given span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the client reports: the user's state code, or "error CODE". */
    private static final class Outcome implements VelveTecPreCheckClientListener {
        /**
         * volatile, so a value set in a callback on another thread is seen by the waiting test
         * thread.
         */
        volatile String result;

        @Override
        public void onError(int errorCode) {
            result = "error " + errorCode;
        }

        @Override
        public void onFinish(String transactionID, String requestID, String userStateCode, String userCountryCode,
                String operatingStateCode, String operatingCountryCode) {
            result = userStateCode;
        }

        String await() throws InterruptedException {
            PreCheckTest.await(() -> result != null);
            return result;
        }
    }

    private Outcome check(String serverUrl) {
        Outcome outcome = new Outcome();
        // check returns before the answer arrives; result is filled in later, when one of the
        // listener's callbacks runs.
        new VelveTecPreCheckClient(app, "akey", "skey", serverUrl).check(outcome);
        return outcome;
    }

    /**
     * The operator's server for one case: the stand-in's request timeout and one setting of its own,
     * and the first location requests answered 503.
     */
    private static HttpServer operator(int failedLocationRequests, String setting, String value) throws IOException {
        // Counts the location requests still to fail. For example, 1 means the first location
        // request gets 503 and the second gets 200.
        AtomicInteger failures = new AtomicInteger(failedLocationRequests);
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/pre-check/", exchange -> {
            // Configuration requests always get 200; any other path under /pre-check/ is treated
            // as a location request.
            boolean configuration = exchange.getRequestURI().getPath().endsWith("/configuration");
            // The configuration carries a 5000 ms request timeout plus the one setting under test.
            String answer = configuration
                    ? "{\"settings\":{\"version\":4,\"setting\":{\"android_request_timeout\":\"5000\",\"" + setting + "\":\"" + value + "\"}}}"
                    : "{\"transaction_id\":\"t1\",\"req_id\":\"r1\",\"user_state_code\":\"NJ\",\"user_country_code\":\"US\"}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // getAndDecrement returns the old count. With 1, the first location request sees 1 > 0
            // and fails, and the next sees 0 and gets 200; later counts below zero also give 200.
            exchange.sendResponseHeaders(!configuration && failures.getAndDecrement() > 0 ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String urlOf(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Fails the test unless the condition holds within 5 s of idling.
        assertTrue(AppHost.idleUntil(done, Duration.ofSeconds(5)));
    }

    /** Answers the screen's last permission request as the system does, granting those given. */
    static String[] answer(Activity activity, String... granted) {
        // The shadow records a permission request as a started activity whose extra lists the
        // permissions asked for.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Granting on the application first makes later permission checks agree with the results
        // passed back.
        shadowOf(activity.getApplication()).grantPermissions(granted);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Any requested name not in granted is reported denied. For example, names {FINE,
            // COARSE} with granted {COARSE} give {DENIED, GRANTED}.
            results[i] = Arrays.asList(granted).contains(names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Delivered as the result of that request intent, carrying the names and results extras
        // the system would send.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    private static String locationCodeOf(Activity activity) {
        // Success and failure both finish with PRE_CHECK_RESULT; only the LOCATION_CODE extra
        // differs, and it is null when no code was set.
        assertEquals(PreCheckActivity.PRE_CHECK_RESULT, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra(PreCheckActivity.LOCATION_CODE);
    }

    @Test
    public void coarseAloneAsksForFineThenTheCheckGivesTheLocationCode() throws Exception {
        Activity screen = Robolectric.buildActivity(PreCheckActivity.class).setup().get();
        // With only coarse granted, the screen asks again for fine alone, as the names returned on
        // the next line show.
        answer(screen, COARSE);
        assertArrayEquals(new String[] {FINE}, answer(screen, FINE));
        // The screen finishes only after the check's network round-trip, so the test waits for it.
        await(screen::isFinishing);
        // The client's state NJ becomes the code US-NJ.
        assertEquals("US-NJ", locationCodeOf(screen));
    }

    @Test
    public void deniedOrFailedFinishesWithoutACode() throws Exception {
        Activity denied = Robolectric.buildActivity(PreCheckActivity.class).setup().get();
        // Nothing is granted, so the screen finishes at once without a code.
        answer(denied);
        assertTrue(denied.isFinishing());
        assertNull(locationCodeOf(denied));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(11)); // older than android_max_location_age
        // Every permission the screen asks for is granted beforehand, so no request is shown and
        // the check begins directly.
        shadowOf(app).grantPermissions(FINE, COARSE, Manifest.permission.POST_NOTIFICATIONS);
        Activity failed = Robolectric.buildActivity(PreCheckActivity.class).setup().get();
        scanFor(1000); // pre-check.json: android_max_scanning_duration, with no fix
        await(failed::isFinishing);
        assertNull(locationCodeOf(failed));
    }

    @Test
    public void theClientStoresTheConfigurationAndReportsTheServersAnswer() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        // Slots 0 to 5 follow onFinish's parameter order; an error puts its text in slot 0
        // instead.
        String[] finish = new String[6];
        new VelveTecPreCheckClient(app, "akey", "skey", "").check(new VelveTecPreCheckClientListener() {
            @Override
            public void onError(int errorCode) {
                finish[0] = "error " + errorCode;
            }

            @Override
            public void onFinish(String transactionID, String requestID, String userStateCode, String userCountryCode,
                    String operatingStateCode, String operatingCountryCode) {
                String[] answer = {transactionID, requestID, userStateCode, userCountryCode, operatingStateCode, operatingCountryCode};
                System.arraycopy(answer, 0, finish, 0, 6);
            }
        });
        await(() -> finish[0] != null);
        assertEquals(36, finish[0].length()); // a fresh transaction id
        assertEquals(36, finish[1].length()); // the request's own id, echoed
        assertFalse(finish[0].equals(finish[1]));
        // Slots 2 to 5 hold the user's state and country, then the operating state and country.
        assertArrayEquals(new String[] {"NJ", "US", "NJ", "US"}, Arrays.copyOfRange(finish, 2, 6));

        // The client saved the configuration it fetched, and loading it back gives version 3 and a
        // 5000 ms request timeout.
        PreCheckClientConfig stored = ConfigurationUtils.loadConfigurations();
        assertEquals(3, stored.getVersion());
        assertEquals(5000, stored.getIntParameter(PreCheckClientConfigParameter.android_request_timeout));
    }

    @Test
    public void aStaleLocationScansForAFreshFixUntilTheScanningTimeEnds() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11)); // older than android_max_location_age
        Outcome none = check("");
        scanFor(999); // pre-check.json: android_max_scanning_duration 1000
        // At 999 ms the scan has not yet given up.
        assertNull(none.result);
        scanFor(1);
        // The last millisecond reaches the 1000 ms limit, and the client reports error 604.
        assertEquals("error 604", none.result);

        Outcome fixed = check("");
        scanFor(500);
        // A fix arriving mid-scan, at 500 ms, ends the scan, and the check goes on to the server.
        locations().simulateLocation(newJerseyFix());
        assertEquals("NJ", fixed.await());
    }

    @Test
    public void withoutPermissionTheFlagEndsTheCheckAtOnceOrScansFirst() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11)); // a device without permission has no last location
        // This operator sets android_no_permission_immediate_return to 1, and this test grants no
        // location permission.
        HttpServer immediate = operator(0, "android_no_permission_immediate_return", "1");
        try {
            assertEquals("error 604", check(urlOf(immediate)).await());
            // No listener was ever registered, so the client reported without scanning.
            assertTrue(locations().getLocationUpdateListeners().isEmpty());
        } finally {
            immediate.stop(0);
        }
        Outcome scanned = check(""); // pre-check.json: android_no_permission_immediate_return 0
        // With the flag at 0 the client scans the full 1000 ms before reporting the same error.
        scanFor(1000);
        assertEquals("error 604", scanned.result);
    }

    @Test
    public void aFailedLocationRequestIsSentAgainWhileRetriesAreLeft() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        // Both operators fail their first location request and differ only in the retries they
        // allow.
        HttpServer oneRetry = operator(1, "android_max_retry_attempts", "1");
        HttpServer noRetry = operator(1, "android_max_retry_attempts", "0");
        try {
            // One retry lets the second request, answered 200, return NJ.
            assertEquals("NJ", check(urlOf(oneRetry)).await());
            // With no retries the single 503 ends the check with error 603.
            assertEquals("error 603", check(urlOf(noRetry)).await());
        } finally {
            // Stopped in finally, so both servers shut down even when an assertion fails.
            oneRetry.stop(0);
            noRetry.stop(0);
        }
    }
}

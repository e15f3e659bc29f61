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
import android.os.SystemClock;

import com.velvetec.precheck.client.VelveTecPreCheckClient;
import com.velvetec.precheck.client.VelveTecPreCheckClientListener;
import com.velvetec.precheck.model.PreCheckClientConfig;
import com.velvetec.precheck.model.PreCheckClientConfigParameter;
import com.velvetec.precheck.util.ConfigurationUtils;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.PreCheckServer;

/** The pre-check screen and the pre-check SDK client against the stand-in server (J13, J14). */
@RunWith(RobolectricTestRunner.class)
public class PreCheckTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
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
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.2);
        location.setLongitude(-74.5);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppHost.idleMain();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Answers the screen's last permission request as the system does, granting those given. */
    static String[] answer(Activity activity, String... granted) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity.getApplication()).grantPermissions(granted);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = Arrays.asList(granted).contains(names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    private static String locationCodeOf(Activity activity) {
        assertEquals(PreCheckActivity.PRE_CHECK_RESULT, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra(PreCheckActivity.LOCATION_CODE);
    }

    @Test
    public void coarseAloneAsksForFineThenTheCheckGivesTheLocationCode() throws Exception {
        Activity screen = Robolectric.buildActivity(PreCheckActivity.class).setup().get();
        answer(screen, COARSE);
        assertArrayEquals(new String[] {FINE}, answer(screen, FINE));
        await(screen::isFinishing);
        assertEquals("US-NJ", locationCodeOf(screen));
    }

    @Test
    public void deniedOrFailedFinishesWithoutACode() throws Exception {
        Activity denied = Robolectric.buildActivity(PreCheckActivity.class).setup().get();
        answer(denied);
        assertTrue(denied.isFinishing());
        assertNull(locationCodeOf(denied));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(11)); // older than android_max_location_age
        shadowOf(app).grantPermissions(FINE, COARSE, Manifest.permission.POST_NOTIFICATIONS);
        Activity failed = Robolectric.buildActivity(PreCheckActivity.class).setup().get();
        await(failed::isFinishing);
        assertNull(locationCodeOf(failed));
    }

    @Test
    public void theClientStoresTheConfigurationAndReportsTheServersAnswer() throws Exception {
        shadowOf(app).grantPermissions(FINE);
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
        assertArrayEquals(new String[] {"NJ", "US", "NJ", "US"}, Arrays.copyOfRange(finish, 2, 6));

        PreCheckClientConfig stored = ConfigurationUtils.loadConfigurations();
        assertEquals(3, stored.getVersion());
        assertEquals(5000, stored.getIntParameter(PreCheckClientConfigParameter.android_request_timeout));
    }
}

/*
 * Drives the Echo plugin through a WebCaller, as the web page would. Each test starts a fresh app
 * with AppHost, calls a plugin method or sends a named message, reads the settled answer, and
 * checks the reply and its effects: started intents, the vibrator, views and logs. The
 * HostGeocoder shadow serves geocoding, and location fixes and permissions are set through
 * Robolectric shadows. The After step hides the splash screen of each launched activity.
 */
package co.uk.priririo.sports.betway.cap;

import static co.uk.priririo.sports.betway.cap.MainActivityTest.message;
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
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import com.getcapacitor.JSObject;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import app.checks.GeoLocationSource;
import app.checks.LocationChecker;
import app.res.ViewIds;

/** The Echo plugin's methods and messages as the web calls them, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EchoPluginTest.HostGeocoder.class)
public class EchoPluginTest {
    private MainActivity main;
    private WebCaller web;

    /** The host's geocoder: the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * This list is static and shared across tests. The test that fills it resets it to empty
         * afterwards, and the empty list makes getPlacemark answer null.
         */
        static List<Address> addresses = List.of();

        @Implementation
        protected static boolean isPresent() {
            // Always true, so code that checks isPresent goes on to call getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and returns the list exactly as a test set
            // it.
            return addresses;
        }
    }

    @Before
    public void launch() {
        // prepare runs before each launch, so every test starts without a view model left from an
        // earlier one.
        AppHost.prepare();
        main = AppHost.launchMain();
        web = new WebCaller(main);
    }

    @After
    public void stopSplashTimer() {
        main.hideSplashScreen();
    }

    /**
     * Wraps the name and body with MainActivityTest.message and sends them through sendMessage. It
     * returns the answer's response object and throws a JSONException when the answer has none.
     */
    private JSONObject send(String name, JSObject body) throws Exception {
        web.call("Echo", "sendMessage", message(name, body));
        return web.answer().getJSONObject("response");
    }

    /**
     * Fixed coordinates stamped with the current time. The mock flag decides whether the location
     * checker treats the fix as mock.
     */
    private static Location location(boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.2);
        location.setLongitude(-74.5);
        location.setTime(System.currentTimeMillis());
        location.setMock(mock);
        return location;
    }

    private static void grantLocation(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void pluginMethodsAnswerTheWeb() throws Exception {
        web.call("Echo", "echo", new JSObject().put("value", "ping"));
        assertEquals("ping", web.answer().getString("value"));
        web.call("Echo", "isOutOfStore", new JSObject());
        // Under this host the app reports being out of store, which also explains the empty
        // AppInstallerName checked later.
        assertTrue(web.answer().getBoolean("value"));
        web.call("Echo", "requestTrackingAuthorization", new JSObject());
        assertEquals("success", web.answer().getString("value"));

        Application app = RuntimeEnvironment.getApplication();
        grantLocation(app);
        // A mock GPS fix combined with a granted fine-location permission makes isJailbroken
        // answer true.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location(true));
        web.call("Echo", "isJailbroken", new JSObject());
        assertTrue(web.answer().getBoolean("value"));

        // The address has no locality, so the city falls back to the sub-admin area, "Mercer
        // County".
        Address address = new Address(Locale.US);
        address.setSubAdminArea("Mercer County");
        address.setCountryName("United States");
        HostGeocoder.addresses = List.of(address);
        web.call("Echo", "getPlacemark", new JSObject().put("latitude", 40.2).put("longitude", -74.5));
        JSONObject placemark = web.answer();
        assertEquals("Mercer County", placemark.getString("city"));
        assertEquals("United States", placemark.getString("country"));
        HostGeocoder.addresses = List.of();
        web.call("Echo", "getPlacemark", new JSObject().put("latitude", 40.2).put("longitude", -74.5));
        // With no addresses, getPlacemark settles with a null answer.
        assertNull(web.answer());
    }

    @Test
    public void showStatePickerOpensTheRetryScreenWithoutPickerInfoAndThePickerWithIt() throws Exception {
        // Each call settles its promise.
        web.call("Echo", "showStatePicker", new JSObject());
        web.answer();
        // Runs what the plugin posted to the main looper before checking which screen opened.
        AppHost.idleMain();
        // Without picker info in the view model, the plugin opens the retry screen instead of the
        // picker.
        assertTrue(AppHost.runStartedActivity(main) instanceof RetryActivity);

        // Even an empty state list counts as picker info. The picker page then loads in the main
        // WebView, carrying the info in its data query parameter.
        MainActivity.viewModel.setStatePickerInfo("{\"StatePickerInfo\":[]}");
        web.call("Echo", "showStatePicker", new JSObject());
        web.answer();
        AppHost.idleMain();
        assertTrue(AppHost.mainUrl(main).startsWith("http://localhost/statePicker/livecasinorow_statePicker.html?data="));
    }

    @Test
    public void theEnforceLocationPageClosesOnlyOnceLocationIsGranted() throws Exception {
        web.call("Echo", "showPage", new JSObject().put("pageName", "EnforceLocationPage"));
        web.answer();
        Activity page = AppHost.runStartedActivity(main);
        assertTrue(page instanceof EnforceLocationActivity);

        page.findViewById(ViewIds.enforceLocationButton).performClick();
        // Answering the permission request with nothing granted leaves the page open.
        PreCheckTest.answer(page);
        assertFalse(page.isFinishing());
        // A cancelled request, answered with an empty result, grants nothing.
        page.findViewById(ViewIds.enforceLocationButton).performClick();
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(page.isFinishing());
        page.findViewById(ViewIds.enforceLocationButton).performClick();
        // Notifications stay denied: location alone is enough.
        PreCheckTest.answer(page, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(page.isFinishing());
    }

    @Test
    public void everyMessageGetsItsReplyAndDoesItsWork() throws Exception {
        // These three messages come back renamed as follow-up requests. The remaining messages
        // keep the request's name and come back as a RESPONSE.
        assertEquals("NATIVE_BRIDGE_READY", send("APPLICATION_READY", null).getString("Name"));
        assertEquals("GET_USER_SETTINGS", send("NATIVE_BRIDGE_READY", null).getString("Name"));
        JSONObject banner = send("SET_COLOURS", null);
        assertEquals("GET_BANNER_TAGS", banner.getString("Name"));
        assertEquals("REQUEST", banner.getString("Type"));
        assertEquals("[2,4]", send("GET_NETWORK_CONNECTION_PROFILES", null).getJSONObject("Body")
                .getJSONArray("ConnectionProfiles").toString());
        assertEquals("", send("US_REQUEST_GEOLOCATION", null).getJSONObject("Body").getString("geoPacket"));

        JSONObject settings = send("GET_WRAPPER_SETTINGS", null).getJSONObject("Body");
        assertEquals(android.os.Build.MODEL, settings.getString("ModelName"));
        // The empty installer name and the false jailbreak flag follow from this host being out of
        // store with no mock location set. The Firebase id must match the app's configured
        // Firebase options.
        assertEquals("", settings.getString("AppInstallerName"));
        assertFalse(settings.getBoolean("IsJailbroken"));
        assertEquals("1:123456789012:android:0123456789abcdef", settings.getString("FirebaseApplicationId"));
        assertEquals("venmo", settings.getJSONArray("SupportedExternalIntegrations").getString(0));

        assertEquals("RESPONSE", send("HIDE_SPLASH_SCREEN", null).getString("Type"));
        AppHost.idleMain();
        // The loading WebView is hidden only after the main looper runs the posted work.
        assertEquals(View.GONE, main.findViewById(ViewIds.loadingWebView).getVisibility());

        send("GO_TO_NATIVE_SETTINGS", null);
        Intent settingsPage = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsPage.getAction());
        // The settings intent carries a package-scheme URI naming this app, so it opens this app's
        // own details screen.
        assertEquals("package:co.uk.priririo.sports.betway.cap", settingsPage.getDataString());

        send("VIBRATE", null);
        assertTrue(shadowOf(main.getSystemService(Vibrator.class)).isVibrating());

        send("OPEN_NATIVE_SHARE", new JSObject().put("Uri", "https://sports.example.com/bet/1"));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent, and that inner intent carries the shared URI
        // as EXTRA_TEXT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://sports.example.com/bet/1", shared.getStringExtra(Intent.EXTRA_TEXT));
        web.call("Echo", "sendMessage", message("OPEN_NATIVE_SHARE", new JSObject()));
        // A body without Uri makes Echo return null, so the answer carries no response.
        assertFalse(web.answer().has("response"));

        web.call("Echo", "sendMessage", new JSObject());
        // A call whose options hold no request gets no response either.
        assertFalse(web.answer().has("response"));
    }

    @Test
    public void anAppRatingRequestRunsThePlayReviewFlow() throws Exception {
        send("REQUEST_APP_RATING", null);
        // Polls up to 100 times, 50 ms apart (about 5 s), running the main looper each time, until
        // something is logged under tag RMA.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("RMA").isEmpty(); i++) {
            Thread.sleep(50);
            AppHost.idleMain();
        }
        // No Play Store on this host: the library reports its error code.
        assertTrue(ShadowLog.getLogsForTag("RMA").get(0).msg.startsWith("Error while requesting review flow:"));
    }

    @Test
    public void theLocationCheckerIsTrueOnlyForAMockLocationWithPermission() {
        Application app = RuntimeEnvironment.getApplication();
        // Each check reads the permission and the last known fixes again, so every change below
        // shows up in the next call.
        LocationChecker checker = new LocationChecker(new GeoLocationSource());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(true));
        assertFalse(checker.check(app)); // no permission
        grantLocation(app);
        assertTrue(checker.check(app));
        // A real fix from another provider, one second newer than the mock GPS fix, becomes the
        // newest and turns the result false.
        Location newer = location(false);
        newer.setTime(newer.getTime() + 1000);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newer);
        assertFalse(checker.check(app)); // the newest location is real
        // Clearing both providers leaves no fix at all, which also gives false.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        assertFalse(checker.check(app)); // no location
    }
}

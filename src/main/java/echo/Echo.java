/*
 * Native side of a Capacitor web-to-native message channel. handleMessage takes a message with a
 * Name and an optional Body and copies it into a RESPONSE reply. It then dispatches on the name:
 * some names trigger device actions (vibrate, app settings, share sheet, update download or
 * install on a new thread), some call the settings object, and some rename the reply into a
 * follow-up REQUEST. The caller gets the reply back. The setters supply the bridge, settings,
 * context, listener and return URL after construction, so they must run before any message that
 * uses those values. setAnalytics also starts an asynchronous fetch of the analytics app instance
 * id, which the wrapper settings report.
 */
package echo;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Echo {

    /**
     * Passed to each AppUpdater. Like settings, context and the location listener, it stays null
     * until its setter runs.
     */
    private Bridge bridge;
    private WrapperSettings settings;
    private Context context;
    /**
     * Set by setAnalytics, which immediately starts the app instance id fetch through it.
     */
    private FirebaseAnalytics analytics;
    /**
     * Null until the fetch completes and empty when the fetch failed. buildWrapperSettings sends
     * whatever is here at the moment it runs.
     */
    private String appInstanceId;
    private LocationPageListener locationListener;
    private ReturnUrl returnUrl;
    /**
     * Comes from the constructor. Only its options are read, for FirebaseApplicationId.
     */
    private FirebaseApp firebaseApp;

    public Echo(FirebaseApp firebaseApp) {
        this.firebaseApp = firebaseApp;
    }


    // =========
    // Functions
    // =========

    private void vibrateDevice() {
        Vibrator v = androidx.core.content.ContextCompat.getSystemService(context, Vibrator.class);
        // From Android O onward this uses a one-shot effect of 500 ms at the default amplitude.
        // Older releases fall back to the plain duration call for the same 500 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(500);
        }
    }


    /**
     * Builds the GET_WRAPPER_SETTINGS body: app and device details taken from settings, fixed
     * feature flags (every flag false except IsUnifiedApp), the return URL, and both Firebase ids.
     */
    private JSObject buildWrapperSettings() {
        FirebaseOptions options = firebaseApp.getOptions();
        String firebaseApplicationId = options.getApplicationId();

        JSObject obj = new JSObject();

        obj.put("IsJailbroken", isJailbroken());
        obj.put("IsVoiceSearchEnabled", false);
        obj.put("IsSecondaryWebViewAvailable", false);
        obj.put("IsGameLaunchInSecondaryWebviewSupported", false);
        obj.put("IsGameBundlingSupported", false);
        obj.put("ApplicationName", settings.getApplicationName());
        // Gives an empty string when setReturnUrl was never called or was given null.
        obj.put("ApplicationReturnUrl", this.returnUrl != null ? this.returnUrl.getUrl() : "");
        obj.put("WrapperName", settings.getWrapperName());
        obj.put("ModelName", settings.getModelName());
        obj.put("IsShareMyBetSupported", false);
        // A sideloaded install reports an empty installer name. Any other install reports a fixed
        // installer package name.
        obj.put("AppInstallerName", settings.isSideloaded() ? "" : "com.android.vending");
        try {

            // If building this array throws, the key is left out and the remaining settings are
            // still returned.
            JSArray externalIntegrations = new JSArray("[venmo]");
            obj.put("SupportedExternalIntegrations", externalIntegrations);
        } catch (Exception ex) {
            // Ignore error
        }
        obj.put("FirebaseApplicationId", firebaseApplicationId);
        obj.put("FirebaseAppInstanceId", appInstanceId);
        obj.put("IsUnifiedApp", true);

        return obj;
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package-scheme URI with this app's own package name, so the details screen opened is
        // this app's.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * The two static helpers are what the background threads started by startDownload and
     * startInstall run.
     */
    private static void runDownload(AppUpdater appUpdater, String uri) {
        appUpdater.download(uri);
    }

    private static void runInstall(AppUpdater appUpdater) {
        appUpdater.install();
    }

    // Listeners
    private void onAppInstanceId(@NonNull Task<String> task) {
        // On failure the exception is logged and the id becomes an empty string. This keeps a
        // failed fetch distinct from one that has not finished, which leaves the id null.
        if (!task.isSuccessful()) {
            Log.w("EchoPlugin", "Get AppInstanceId failed.", task.getException());

            appInstanceId = "";
            return;
        }


        appInstanceId = task.getResult();
    }


    // Helper functions

    private void shareText(String uri) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, uri);
        sendIntent.setType("text/plain");

        // Wraps the ACTION_SEND intent in a chooser titled "Share to", so the user picks the
        // receiving app. The URI travels as EXTRA_TEXT.
        Intent shareIntent = Intent.createChooser(sendIntent, "Share to");
        context.startActivity(shareIntent);
    }

    private void handleLanguageChanged(JSObject value) {
        String languageCode;

        try {
            // Body must be an object holding a LanguageCode string. A missing or wrongly typed
            // field is logged and the language stays unchanged.
            JSONObject obj = value.getJSONObject("Body");
            languageCode = obj.getString("LanguageCode");
        } catch (JSONException e) {
            Log.e("ECHO", "Error parsing language from message", e);
            return;
        }

        // A blank code, such as "" or "  ", is ignored and does not overwrite the current
        // language.
        if (!languageCode.isBlank()) {
            settings.setLanguage(languageCode);
        }
    }

    // ============
    // INITIALIZERS
    // ============

    private void fetchAppInstanceId() {
        // Without analytics only an error is logged, and appInstanceId stays null.
        if (analytics != null) {
            analytics
                    .getAppInstanceId()
                    .addOnCompleteListener(this::onAppInstanceId);
        } else {
            Log.e("Firebase", "Firebase analytics is not initialized!");
        }
    }

    // ==============
    // WEB MESSAGES
    // ==============

    public String logMessage(String message) {
        // Returns its argument unchanged, so the caller gets back exactly what was logged.
        Log.i("Echo", message);
        return message;
    }

    public JSObject reverseGeocode(Double latitude, Double longitude) {
        // When the platform has no geocoder, this returns null before the coordinates are even
        // checked.
        if (!Geocoder.isPresent()) {
            Log.w("ECHO", "Geocoder not available");
            return null;
        }

        Geocoder geocoder;
        List<Address> addresses;

        if (latitude == null || longitude == null) {
            Log.w("ECHO", "Latitude or Longitude not set");
            return null;
        }

        geocoder = new Geocoder(context);

        try {
            // Asks for at most one address and uses the first one returned.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);

                Log.i("ECHO", "Address found: " + address);

                JSObject obj = new JSObject();

                String locality = address.getLocality();
                // The city falls back from locality to sub-admin area to admin area. For example,
                // an address with no locality and sub-admin area "Mercer County" gives city
                // "Mercer County".
                if (locality == null || locality.isBlank()) {
                    locality = address.getSubAdminArea();
                }

                obj.put("city", locality != null && !locality.isBlank() ? locality : address.getAdminArea());
                obj.put("country", address.getCountryName());

                return obj;
            }

            Log.i("ECHO", "No address found");
        } catch (IOException e) {
            Log.e("ECHO", "Geocoding failed", e);
        } catch (IllegalArgumentException e) {
            Log.e("ECHO", "Invalid latitude or longitude", e);
        }

        return null;
    }

    /**
     * Reads settings on every call rather than caching, so it reflects the current value.
     */
    public Boolean isJailbroken() {
        return settings.isJailbroken();
    }

    // ==============
    // WRAPPER SETTINGS
    // ==============

    public boolean isOutOfStore() {
        return settings.isSideloaded();
    }

    public void startDownload(String uri) {
        // Builds a new AppUpdater with fresh connection and file-stream factories on every call.
        AppUpdater appUpdater = new AppUpdater(
                bridge,
                context,
                new ConnectionFactory(),
                new FileStreamFactory());

        // Every call starts its own thread, so the caller returns at once. Two requests made close
        // together run side by side.
        new Thread(() -> runDownload(appUpdater, uri)).start();
    }

    public void startInstall() {
        AppUpdater appUpdater = new AppUpdater(
                bridge,
                context,
                new ConnectionFactory(),
                new FileStreamFactory());

        new Thread(() -> runInstall(appUpdater)).start();
    }

    /**
     * Returns null for a null message or a share request it cannot read. Otherwise it returns the
     * reply, which may have been renamed into a REQUEST for the web to act on.
     */
    public JSObject handleMessage(JSObject value) {
        if (value == null) {
            return null;
        }
        String messageName = value.getString("Name");

        JSObject sendMessage = null;

        try {
            // Copies the message through its JSON text so that edits to the reply leave the
            // caller's object untouched. A JSONException here is rethrown unchecked.
            sendMessage = new JSObject(value.toString());

            sendMessage.put("Type", "RESPONSE");
            sendMessage.put("Body", null);
            sendMessage.put("Error", null);
            sendMessage.put("Origin", "SampleApp_Android");

            Log.i("ECHO", "SendMessage:" + value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // A name not listed below gets the plain RESPONSE copy with no side effect.
        switch (messageName) {
            case "APPLICATION_READY": {
                // The handshake chains forward: APPLICATION_READY is answered with a
                // NATIVE_BRIDGE_READY request, and NATIVE_BRIDGE_READY with a GET_USER_SETTINGS
                // request.
                sendMessage.put("Name", "NATIVE_BRIDGE_READY");
                sendMessage.put("Type", "REQUEST");
                break;
            }
            case "IN_APP_UPDATE_INSTALL": {
                startInstall();
                break;
            }
            case "IN_APP_UPDATE_DOWNLOAD": {
                // Body is read as a plain string and passed on as the download URI.
                String uri = value.getString("Body");
                startDownload(uri);
                break;
            }
            case "GO_TO_NATIVE_SETTINGS": {
                openAppSettings();
                break;
            }
            case "VIBRATE": {
                vibrateDevice();
                break;
            }
            case "STATE_PICKED": {
                // A malformed body is logged, and the reply is still returned.
                try {
                    JSONObject obj = value.getJSONObject("Body");
                    String stateName = obj.getString("RedirectAlias");
                    settings.selectState(stateName);
                } catch (JSONException e) {
                    Log.e("ECHO", "Error parsing a STATE_PICKED message", e);
                }
                break;
            }
            case "NATIVE_BRIDGE_READY": {
                sendMessage.put("Name", "GET_USER_SETTINGS");
                sendMessage.put("Type", "REQUEST");
                break;
            }
            case "GET_WRAPPER_SETTINGS": {
                JSObject wrapperSettings = buildWrapperSettings();
                sendMessage.put("Body", wrapperSettings);
                break;
            }
            case "SEND_LANGUAGE_CHANGED": {
                handleLanguageChanged(value);
                break;
            }
            case "HIDE_SPLASH_SCREEN": {
                settings.hideSplashScreen();
                break;
            }
            case "REQUEST_APP_RATING": {
                settings.requestAppRating();
                break;
            }
            case "SET_COLOURS": {
                // The reply is renamed into a GET_BANNER_TAGS request rather than a plain
                // response.
                sendMessage.put("Name", "GET_BANNER_TAGS");
                sendMessage.put("Type", "REQUEST");
                break;
            }
            case "GET_NETWORK_CONNECTION_PROFILES": {
                JSObject connProfiles = new JSObject();
                JSONArray arr = new JSArray();
                // The profile list is fixed, so the body is always {"ConnectionProfiles":[2,4]}.
                arr.put(2);
                arr.put(4);
                connProfiles.put("ConnectionProfiles", arr);

                sendMessage.put("Body", connProfiles);
                break;
            }
            case "US_REQUEST_GEOLOCATION": {
                JSObject obj = new JSObject();

                // The geoPacket is always empty.
                obj.put("geoPacket", "");

                sendMessage.put("Body", obj);
                break;
            }
            case "OPEN_NATIVE_SHARE":
                try {
                    // A missing Body or Uri returns null, so no reply is sent and no share sheet
                    // opens.
                    JSONObject obj = value.getJSONObject("Body");
                    String uri = obj.getString("Uri");
                    shareText(uri);
                } catch (JSONException e) {
                    return null;
                }
                break;
        }

        return sendMessage;
    }

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public void setSettings(WrapperSettings settings) {
        this.settings = settings;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Every call starts a new id fetch with the analytics object just set.
     */
    public void setAnalytics(FirebaseAnalytics analytics) {
        this.analytics = analytics;
        fetchAppInstanceId();
    }

    public void setListener(LocationPageListener listener) {
        this.locationListener = listener;
    }

    public void setReturnUrl(ReturnUrl returnUrl) {
        this.returnUrl = returnUrl;
    }

    public void handleWebEvent(String key) {
        // Only the "EnforceLocationPage" key does anything. Other keys are ignored.
        switch (key) {
            case "EnforceLocationPage": {
                locationListener.enforceLocationPage();
            }
        }
    }

    public void showStatePicker() {
        settings.showStatePicker();
    }
}

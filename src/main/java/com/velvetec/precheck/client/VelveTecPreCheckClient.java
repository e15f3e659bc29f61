/*
 * Runs a two-step location pre-check against a server. check posts the API and secret keys to
 * fetch a configuration and stores it. requestUserLocation then reads that configuration back and
 * either sends the newest last known location or, when there is none or it is too old, starts a
 * LocationScan that waits for a fresh fix. sendLocation builds the request with coordinates and
 * timings, and send retries it on network failures, so each branch ends in onFinish or onError.
 */
package com.velvetec.precheck.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velvetec.precheck.R;
import com.velvetec.precheck.model.PreCheckClientConfig;
import com.velvetec.precheck.model.PreCheckClientConfigParameter;
import com.velvetec.precheck.network.NetConstants;
import com.velvetec.precheck.network.object.GetConfigurationRequest;
import com.velvetec.precheck.network.object.GetConfigurationResponse;
import com.velvetec.precheck.network.object.GetUserLocationRequest;
import com.velvetec.precheck.network.object.GetUserLocationResponse;
import com.velvetec.precheck.network.object.LocationCoordinates;
import com.velvetec.precheck.network.object.metric.PerformanceMetric;
import com.velvetec.precheck.network.service.GetConfigurationService;
import com.velvetec.precheck.network.service.GetUserLocationService;
import com.velvetec.precheck.network.service.ServiceListener;
import com.velvetec.precheck.util.ConfigurationUtils;
import com.velvetec.precheck.util.LogHelper;
import com.velvetec.precheck.util.Utilities;
import com.velvetec.precheck.util.WeakContext;

import java.util.concurrent.TimeUnit;

/**
 * Fetches and stores the configuration, then asks the server where the device's last known
 * location is, or a fresh fix when that is too old. Each step reports to the listener on the main
 * thread.
 */
public class VelveTecPreCheckClient implements IVelveTecPreCheckClient {
    private static final String TAG = "PreCheckSDK.Client";
    /** No location, or none recent enough. */
    public static final int ERROR_NO_LOCATION = 604;
    /** An answer that could not be read. */
    public static final int ERROR_INVALID_RESPONSE = 605;
    /** JsonHttpClient's code for a request that failed on the network or with a non-200 status. */
    private static final int ERROR_NETWORK = 603;

    /**
     * The application context, used for the permission checks and the location service lookup.
     */
    private final Context context;
    /**
     * Shared by lastKnownLocation and every LocationScan for reads, update registration and
     * removal.
     */
    private final LocationManager manager;
    private final String apiKey;
    private final String secretKey;
    /**
     * The base URL for both the configuration service and the user-location service.
     */
    private final String serverUrl;

    /**
     * An empty serverUrl means the SDK's default server.
     */
    public VelveTecPreCheckClient(Context context, String apiKey, String secretKey, String serverUrl) {
        Utilities.checkLocationServicesDependency(context);
        // WeakContext keeps only the application context, weakly, in a static shared by the whole
        // process.
        WeakContext.setContext(context);
        this.context = context.getApplicationContext();
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        // TextUtils.isEmpty treats null and "" alike, so either one falls back to the packaged
        // precheck_server_url resource.
        this.serverUrl = TextUtils.isEmpty(serverUrl) ? context.getString(R.string.precheck_server_url) : serverUrl;
    }

    @Override
    public void check(VelveTecPreCheckClientListener listener) {
        // Captured before the configuration call so that requestUserLocation can report the time
        // taken to fetch, store and reload the configuration as config_duration.
        long started = Utilities.getElapsedMilliseconds();
        GetConfigurationRequest request = new GetConfigurationRequest();
        request.os = "android";
        request.akey = apiKey;
        request.skey = secretKey;
        new GetConfigurationService(serverUrl, NetConstants.DEFAULT_GET_CONFIG_TIMEOUT_IN_MILLIS,
                new ServiceListener<GetConfigurationResponse>() {
                    @Override
                    public void onSuccess(GetConfigurationResponse response) {
                        // A null reply ends the check with ERROR_INVALID_RESPONSE before anything
                        // is stored.
                        if (response == null) {
                            listener.onError(ERROR_INVALID_RESPONSE);
                            return;
                        }
                        // Stored before requestUserLocation, which reads the configuration back
                        // from storage and not from this response.
                        ConfigurationUtils.storeConfigurations(response);
                        requestUserLocation(listener, started);
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Error codes from the configuration service pass through unchanged, and
                        // this fetch is never retried.
                        listener.onError(errorCode);
                    }
                }).getConfiguration(request);
    }

    private void requestUserLocation(VelveTecPreCheckClientListener listener, long started) {
        // Read back from storage; a configuration without a version gives the defaults.
        PreCheckClientConfig config = ConfigurationUtils.loadConfigurations();
        if (config == null) {
            // A new config has an empty parameter map, so each getIntParameter hits the null
            // value, falls back to the parameter's default clamped to its min and max, and the
            // version stays 0.
            config = new PreCheckClientConfig();
        }
        // Example: with started at 10,000 ms and now at 10,350 ms, configDuration is 350 ms.
        long configDuration = Utilities.getElapsedMilliseconds() - started;
        // Without permission the check returns at once only when the server sets this parameter to
        // 1. Otherwise it goes on; the location calls throw SecurityException, which
        // lastKnownLocation and LocationScan.start catch, so the scan's timer ends the check with
        // ERROR_NO_LOCATION.
        if (!hasLocationPermission()
                && config.getIntParameter(PreCheckClientConfigParameter.android_no_permission_immediate_return) == 1) {
            LogHelper.i(TAG, "No location permission");
            listener.onError(ERROR_NO_LOCATION);
            return;
        }
        Location location = lastKnownLocation();
        // The comparison is strict. With a max age of 60,000 ms, a fix 90,000 ms old starts a
        // scan, while fixes 60,000 and 30,000 ms old are sent as they are.
        if (location == null || ageOf(location) > config.getIntParameter(PreCheckClientConfigParameter.android_max_location_age)) {
            LogHelper.i(TAG, "No recent location: scanning");
            // configDuration is passed along, so a scanned fix reports the same config_duration as
            // a cached one.
            new LocationScan(listener, config, configDuration).start();
        } else {
            sendLocation(listener, config, location, configDuration);
        }
    }

    private void sendLocation(VelveTecPreCheckClientListener listener, PreCheckClientConfig config, Location location, long configDuration) {
        GetUserLocationRequest request = new GetUserLocationRequest();
        request.os = "android";
        request.device_uuid = Utilities.getDeviceUuid();
        request.akey = apiKey;
        request.skey = secretKey;
        request.coordinates = new LocationCoordinates();
        request.coordinates.latitude = location.getLatitude();
        request.coordinates.longitude = location.getLongitude();
        request.coordinates.accuracy = location.getAccuracy();
        // 0 when requestUserLocation fell back to a new PreCheckClientConfig.
        request.config_ver = config.getVersion();
        // One req_id per sendLocation. Retries in send resend this same request object, so they
        // keep the id.
        request.req_id = Utilities.generateUUID();
        request.metrics = new PerformanceMetric();
        request.metrics.config_duration = configDuration;
        // Recomputed at send time. For a scanned fix it is the time since that fix; for a cached
        // fix it is the age that passed the android_max_location_age check.
        request.metrics.location_age = ageOf(location);
        // The clamped android_max_retry_attempts is the retry budget. With 2, the request can go
        // out up to three times before the error reaches the listener.
        send(listener, config, request, config.getIntParameter(PreCheckClientConfigParameter.android_max_retry_attempts));
    }

    /** A network failure sends the request again while retries are left; the server's own error_code does not. */
    private void send(VelveTecPreCheckClientListener listener, PreCheckClientConfig config,
            GetUserLocationRequest request, int retries) {
        // Each attempt builds a new service, with the request timeout taken from the
        // configuration.
        new GetUserLocationService(serverUrl,
                config.getIntParameter(PreCheckClientConfigParameter.android_request_timeout),
                new ServiceListener<GetUserLocationResponse>() {
                    @Override
                    public void onSuccess(GetUserLocationResponse response) {
                        // A null reply is not retried; it ends the check with
                        // ERROR_INVALID_RESPONSE.
                        if (response == null) {
                            listener.onError(ERROR_INVALID_RESPONSE);
                            return;
                        }
                        listener.onFinish(response.transaction_id, response.req_id,
                                response.user_state_code, response.user_country_code,
                                response.operating_state_code, response.operating_country_code);
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Example: with retries at 0, even ERROR_NETWORK goes straight to the
                        // listener.
                        if (errorCode == ERROR_NETWORK && retries > 0) {
                            LogHelper.i(TAG, "Location request failed: sending it again");
                            send(listener, config, request, retries - 1);
                        } else {
                            listener.onError(errorCode);
                        }
                    }
                }).getUserLocation(request);
    }

    /**
     * Waits on the main thread, at most android_max_scanning_duration ms, for the first fresh fix
     * of any enabled provider; none gives ERROR_NO_LOCATION.
     */
    private final class LocationScan implements LocationListener, Runnable {
        private final VelveTecPreCheckClientListener listener;
        private final PreCheckClientConfig config;
        private final long configDuration;
        /**
         * Location updates are also requested on the main looper, so the timeout and every fix run
         * on one thread. The unsynchronized ended flag relies on that.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Set once by end(). It stops a second report, whether from another provider's fix or from
         * the timeout.
         */
        private boolean ended;

        LocationScan(VelveTecPreCheckClientListener listener, PreCheckClientConfig config, long configDuration) {
            this.listener = listener;
            this.config = config;
            this.configDuration = configDuration;
        }

        void start() {
            try {
                // Only enabled providers are asked. With none enabled, nothing registers, and only
                // the timeout can end the scan.
                for (String provider : manager.getProviders(true)) {
                    // A zero minimum time and distance asks for every update; the first one ends
                    // the scan anyway.
                    manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                // The missing permission is logged rather than thrown, so the timer below is still
                // posted and ends the check.
                LogHelper.e(TAG, "No location permission", e);
            }
            // The clamped android_max_scanning_duration is the timeout in ms. run fires only if no
            // fix ended the scan first.
            handler.postDelayed(this, config.getIntParameter(PreCheckClientConfigParameter.android_max_scanning_duration));
        }

        @Override
        public void onLocationChanged(Location location) {
            // Only the first fix gets past end(); later fixes from other providers are dropped.
            if (end()) {
                // This fix's age is not checked against android_max_location_age.
                sendLocation(listener, config, location, configDuration);
            }
        }

        /** The scanning time is up. */
        @Override
        public void run() {
            // Does nothing when a fix already ended the scan, because end() then returns false.
            if (end()) {
                LogHelper.i(TAG, "No location within the scanning time");
                listener.onError(ERROR_NO_LOCATION);
            }
        }

        /** False when the scan had already ended. */
        private boolean end() {
            if (ended) {
                return false;
            }
            ended = true;
            // One call unregisters this listener from every provider it was registered with.
            manager.removeUpdates(this);
            // Cancels the pending timeout after a fix. When run() itself is the caller, there is
            // nothing left to remove.
            handler.removeCallbacks(this);
            return true;
        }
    }

    private boolean hasLocationPermission() {
        // Either the fine or the coarse permission is enough.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static long ageOf(Location location) {
        // Example: with getElapsedMilliseconds at 500,000 and a fix stamped at 440,000,000,000 ns,
        // which is 440,000 ms, the age is 60,000 ms.
        return Utilities.getElapsedMilliseconds() - TimeUnit.NANOSECONDS.toMillis(location.getElapsedRealtimeNanos());
    }

    /** The newest last known location over all providers; null without one or without permission. */
    private Location lastKnownLocation() {
        Location newest = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null
                        || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            // The exception stops the loop, and the newest fix found before the throw is returned,
            // or null if there is none.
            LogHelper.e(TAG, "No location permission", e);
        }
        return newest;
    }
}

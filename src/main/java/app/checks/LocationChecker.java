package app.checks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.permission.PermissionNames;

/**
 * Tells whether the device's location is mocked.
 */
public class LocationChecker {
    private final GeoLocationSource locationSource;

    public LocationChecker(GeoLocationSource locationSource) {
        this.locationSource = locationSource;
    }

    /**
     * True when the last known location comes from a mock provider. False when there is no
     * location, or no location permission is held.
     */
    public Boolean check(Context context) {
        if (!isGranted(context, PermissionNames.getFineLocationPermission())
                && !isGranted(context, PermissionNames.getCoarseLocationPermission())) {
            return false;
        }
        Location location = locationSource.getLastKnownLocation(context);
        if (location == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return location.isMock();
        }
        return location.isFromMockProvider();
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}

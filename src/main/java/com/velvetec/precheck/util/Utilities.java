/*
 * Static helpers for random IDs, elapsed time since boot, the TLS version to request, the device's
 * Android ID, and a check that the location services library is present.
 */
package com.velvetec.precheck.util;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.velvetec.precheck.exception.DependenciesNotFoundException;
import com.google.android.gms.location.LocationServices;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Utilities {

	public static String generateUUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	public static long getElapsedMilliseconds() {
		if (HWUtils.hasJellyBeanMR1()) {
			// From Jelly Bean MR1 on, the nanosecond clock since boot is cut down to milliseconds;
			// both branches count since boot, so the values suit intervals, not wall-clock time.
			return TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());
		} else {
			return SystemClock.elapsedRealtime();
		}
	}

	public static String getElapsedMillisecondsString() {
		return String.valueOf(getElapsedMilliseconds());
	}

	public static void checkLocationServicesDependency(Context context) {
		try {
			// Reaching LocationServices.API already needs the library, so its absence shows up as
			// an Error or Exception, which is rethrown with the original as cause.
			context.getClassLoader().loadClass(LocationServices.API.getClass().getName());
		} catch (Error | Exception ignore) {
			String message = "Google Location Services not found. Make sure the play-services-location " +
							 "dependency is added to app build.gradle";
			throw new DependenciesNotFoundException(message, ignore);
		}
	}

	public static String getClientSocketTLSProtocol() {
		if (HWUtils.hasAndroidQ()) {
			// Android Q and later ask for TLSv1.3; older releases ask for TLSv1.2.
			return "TLSv1.3";
		} else {
			return "TLSv1.2";
		}
	}

	public static String getDeviceUuid() {
		String deviceId = null;

		Context context = WeakContext.getContext();
		if (context != null) {
			// Stays null when the Context is gone.
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		return deviceId;
	}
}

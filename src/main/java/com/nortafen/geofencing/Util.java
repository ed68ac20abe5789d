package com.nortafen.geofencing;

import android.content.Context;
import android.content.Intent;

import com.nortafen.geofencing.locations.IMLocation;
import com.nortafen.m2m.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.IoUtil;
import com.nortafen.m2m.internal.M2MServiceUtil;

import java.io.File;
import java.io.Serializable;

/**
 * Geofencing helpers: intent signing (the SDK's one scheme), serialising, distances in metres, feet and metres, logging.
 */
public final class Util {

	private Util() {
	}

	public static boolean validateIntentSignature(Context context, Intent intent) {
		return M2MServiceUtil.validateIntentSignature(context, intent);
	}

	public static void addIntentSignature(Context context, Intent intent) {
		M2MServiceUtil.addIntentSignature(context, intent);
	}

	public static String hash_hmac(String algo, String data, String secret) {
		return M2MServiceUtil.hash_hmac(algo, data, secret);
	}

	public static Object deserializeObject(byte[] bytes) {
		return IoUtil.deserializeObject(bytes);
	}

	public static Object deserializeObject(File file) {
		return IoUtil.deserializeObject(file);
	}

	public static void serializeObject(File file, Serializable object) {
		IoUtil.serializeObject(file, object);
	}

	/** Metres between the users' positions of a and b. */
	public static double userDistance(IMLocation a, IMLocation b) {
		return distance(a.userLatitude, a.userLongitude, b.userLatitude, b.userLongitude);
	}

	/** Metres from the user's position to the place of fence. */
	public static Double distanceToUserLocation(IMLocation user, IMLocation fence) {
		return distance(user.userLatitude, user.userLongitude, fence.latitude, fence.longitude);
	}

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double d = InternalStorageUtility.distance(lat1, lon1, lat2, lon2);
		return Double.isNaN(d) ? 0 : d; // NaN only from a NaN coordinate
	}

	public static double convertFeetToMeters(double feet) {
		return feet * Constants.METERS_PER_FOOT;
	}

	public static double convertMetersToFeet(double meters) {
		return meters / Constants.METERS_PER_FOOT;
	}

	public static void Log(String tag, String msg) {
		if (Constants.DO_LOGGING) {
			android.util.Log.d(tag, msg);
		}
	}
}

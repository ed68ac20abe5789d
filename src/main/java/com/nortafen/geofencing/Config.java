/*
 * Holds the geofencing tuning values as public fields. load reads each one from shared preferences
 * with a default, callers then change fields, and save writes all eight back. refresh rereads the
 * stored values and drops any field changes that were not saved.
 */
package com.nortafen.geofencing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The geofence settings (seconds, and metres for distances and accuracy), kept in the Constants.SHARED_PREFS prefs.
 */
public class Config {

	public int sleepSeconds;
	public int highAccurSleepSeconds;
	public int highAccurThresh;
	public int stoppedDistThresh;
	public int topOppRange;
	public int desiredAccuracy;
	public int desiredAccuracyTimeout;
	public int maxHighAccuracyPingCount;

	private final SharedPreferences prefs;

	/**
	 * Only the preferences are kept, so the Config holds no reference to the caller's context.
	 */
	private Config(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE);
	}

	public static Config load(Context context) {
		return new Config(context).refresh();
	}

	public Config refresh() {
		sleepSeconds = prefs.getInt("sleepSeconds", 300);
		highAccurSleepSeconds = prefs.getInt("highAccurSleepSeconds", 300);
		// Distance defaults are written in feet, converted to metres, and truncated toward zero by
		// the int cast.
		highAccurThresh = prefs.getInt("highAccurThresh", (int) Util.convertFeetToMeters(650));
		stoppedDistThresh = prefs.getInt("stoppedDistThresh", (int) Util.convertFeetToMeters(300));
		topOppRange = prefs.getInt("topOppRange", (int) Util.convertFeetToMeters(300));
		desiredAccuracy = prefs.getInt("desiredAccuracy", (int) Util.convertFeetToMeters(100));
		desiredAccuracyTimeout = prefs.getInt("desiredAccuracyTimeout", 10);
		maxHighAccuracyPingCount = prefs.getInt("maxHighAccuracyPingCount", 15);
		return this;
	}

	public void save() {
		// commit stores all eight keys in one edit and writes them on the calling thread before it
		// returns.
		prefs.edit().putInt("sleepSeconds", sleepSeconds).putInt("highAccurSleepSeconds", highAccurSleepSeconds)
				.putInt("highAccurThresh", highAccurThresh).putInt("stoppedDistThresh", stoppedDistThresh)
				.putInt("topOppRange", topOppRange).putInt("desiredAccuracy", desiredAccuracy)
				.putInt("desiredAccuracyTimeout", desiredAccuracyTimeout)
				.putInt("maxHighAccuracyPingCount", maxHighAccuracyPingCount).commit();
	}
}

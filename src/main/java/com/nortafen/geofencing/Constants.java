/*
 * Shared names for the geofencing broadcasts and cache files: intent actions, extra keys and file
 * names used by the location notifier, plus a feet-to-meters factor.
 */
package com.nortafen.geofencing;

public class Constants {
	public static final String RESULT_EXTRA = "result";
	
	public static enum Result {
		SUCCESS,
		ERROR
	}
	
	public static final boolean DO_LOGGING = false;
	
	/**
	 * Also used as the boolean extra key on a request intent; when that extra is absent, the
	 * stored geofences are purged before new ones are added.
	 */
	public static final String LOCATIONS_PURGE_ACTION = "LOCATIONS_PURGE_ACTION";
	public static final String LOCATIONS_REQUEST_ACTION = "LOCATIONS_REQUEST_ACTION_NEW";
	public static final String LOCATIONS_REQUEST_EXTRA = "locations";
	public static final String LOCATION_NOTIFY_ACTION = "LOCATION_NOTIFY_ACTION_NEW"; 
	public static final String LOCATION_NOTIFY_EXTRA = "location";
	public static final String SHARED_PREFS = "inmarket.geofencing";
	public static final String LOCATION_CACHE = "location_cache.ser";
	/**
	 * For example, 100 feet times this factor gives 30.48 meters.
	 */
	public static final double METERS_PER_FOOT = 0.3048;
	public static final String LOCATION_FIRST_ROUND = "LOCATION_FIRST_ROUND";
}

package com.nortafen.geofencing.locations;

/**
 * Allows interested parties to get method updates when the location changes
 * called by the IMLocationNotifier
 */
public interface IMLocationChangeListener {
	
	/**
	 * called when the location changes
	 * @param location location item
	 */
	public void onLocationChange(IMLocation location);
}

package com.nortafen.geofencing.locations;

public interface IMLocationFixProvider {
	/**
	 * Priority enumeration used when requesting location fixes
	 */
	public enum Mode {
		HIGH_ACCURACY,
		BALANCED
	};

	
	public void onStart(Mode priority);
	public void onStop();
	
	/**
	 * Request a location fix with the given priority
	 * @param priority threshold that will be used to calculate
	 *                 which to use/return from the location subsystem
	 */
	public void requestLocation(Mode priority);

	/**
	 * register location listener
	 * @param locChangeListener object to callback when location changes
	 */
	public void registerListener(IMLocationChangeListener locChangeListener);
	
	/**
	 * unregisters/unset location change listener
	 * @param locChangeListener object to stop receiving location updates on
	 */
	public void unregisterListener(IMLocationChangeListener locChangeListener);
}

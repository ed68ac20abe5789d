package com.nornedex.marsh.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * The device's location from Android's LocationManager: the last known fix if there is one,
 * otherwise the first new fix of any enabled provider. The result comes on the UI thread.
 */
public class MyLocation {

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	/**
	 * False when no provider is enabled or location is not permitted; then no result comes.
	 */
	public boolean getLocation(Context context, final LocationResult result) {
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			List<String> providers = manager.getProviders(true);
			Location best = null;
			for (String provider : providers) {
				Location last = manager.getLastKnownLocation(provider);
				if (last != null && (best == null || last.getTime() > best.getTime())) {
					best = last;
				}
			}
			if (best != null) {
				result.gotLocation(best);
				return true;
			}
			LocationListener listener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					manager.removeUpdates(this);
					result.gotLocation(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			for (String provider : providers) {
				manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
			}
			return !providers.isEmpty();
		} catch (SecurityException e) {
			return false;
		}
	}
}

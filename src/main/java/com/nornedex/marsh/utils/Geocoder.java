package com.nornedex.marsh.utils;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.nornedex.marsh.MarshApplication;

import java.io.IOException;
import java.util.List;

/**
 * Finds the point of an address with Android's Geocoder, off the UI thread; the answer comes back
 * on the UI thread.
 */
public class Geocoder {

	public interface GeocoderListener {
		/** result is null when the address is not found. */
		public void onResult(LatLng result);
	}

	public static void getLatLng(final String address, final GeocoderListener listener) {
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				LatLng found = null;
				try {
					List<Address> addresses = new android.location.Geocoder(MarshApplication.getInstance())
							.getFromLocationName(address, 1);
					if (addresses != null && !addresses.isEmpty()) {
						found = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				final LatLng result = found;
				ui.post(new Runnable() {
					@Override
					public void run() {
						listener.onResult(result);
					}
				});
			}
		}).start();
	}
}

package com.nornedex.marsh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part for screens: the device's place, its geocoder, and waiting while the UI thread runs. */
public class Screens {

	/** Runs the UI thread, its clock going as time does, until the condition holds (30 s at most). */
	public static void until(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** Clicks the view that shows this text (a button without an id). */
	public static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertTrue("no view shows " + text, found.size() > 0 && found.get(0).performClick());
	}

	/** The device is in Fishers, Indiana, and may use its location. */
	public static void deviceInFishers(Application app) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.95);
		here.setLongitude(-85.96);
		here.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(here);
	}

	/** The device's geocoder: knows Muncie only. */
	@Implements(Geocoder.class)
	public static class MuncieGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			if (!name.startsWith("Muncie")) {
				return Collections.emptyList();
			}
			Address muncie = new Address(Locale.US);
			muncie.setLatitude(40.19);
			muncie.setLongitude(-85.39);
			return Collections.singletonList(muncie);
		}
	}
}

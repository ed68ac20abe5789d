/*
 * Drives the geofencing flow with simulated location fixes and reads the ad server's journal at
 * each step. It also checks locale-independent logging, store parceling and LocationFixService's
 * action names. setUp grants fine and coarse location and enables the GPS and network providers,
 * so requests can register listeners on both. fixesAt repeats one round until the expected call is
 * in the journal: it serves started LocationFixService intents, answers open listeners with a fix,
 * and fires the request alarm when no listener is open.
 */
package com.nortafen.m2m.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import com.nortafen.geofencing.locations.IMLocation;
import com.nortafen.geofencing.locations.IMLocationNotifier;

import com.nortafen.geofencing.locations.LocationFixService;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.SdkRig;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.GeofencingReactionsLoggingNetTask;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

/** S4: fixes at a store load the store geofences, lead to /location/notify and its push; moving away sends the exit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeofencingTest {

	/**
	 * Shadow of the location manager, set in setUp; fixesAt uses it to find open listeners and
	 * deliver fixes.
	 */
	private ShadowLocationManager locations;

	@Before
	public void setUp() throws Exception {
		SdkRig.freshProcess();
		Application app = SdkRig.app();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@Test
	public void storeVisitNotifiesAndLeavingSendsTheExit() throws Exception {
		SdkRig.start(true);
		M2MBeaconMonitor.setOptInForGeofencing(true);
		// The first round at the store must reach /location/loc; the second, once the batch file
		// exists, must reach /location/notify for location 501.
		fixesAt(39.768403, -86.158068, "/location/loc {inst_id=");
		// The batch file in the cache directory must exist before the next round of fixes starts.
		SdkRig.await(() -> new File(SdkRig.app().getCacheDir(), "IMLocationNotifier.Batch.ser").exists());
		fixesAt(39.768403, -86.158068, "/location/notify {inst_id=");
		assertTrue(SdkRig.calls().contains("location_id=501"));
		SdkRig.awaitCall("/advertiser/decision");
		SdkRig.await(() -> "You are near Marsh Downtown:".equals(pushTitle()));
		// 39.778403 is 0.01 degrees north of the store, about 1.1 km, and 39.868403 is 0.1 degrees
		// further, about 11 km. The first move must send the exit and the second must report
		// location 502.
		fixesAt(39.778403, -86.158068, "/location/notify-exit {inst_id=");
		fixesAt(39.868403, -86.158068, "location_id=502");
		// split with limit -1 keeps trailing empty parts, so the number of pieces minus one counts
		// occurrences: one exit gives two pieces and a result of 1.
		assertEquals("one exit: only a notify arms it", 1, SdkRig.calls().split("/location/notify-exit ", -1).length - 1);
	}

	@Test
	public void loggedReactionsSendTheirPlacesWithADecimalPointInAnyLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// The German locale formats decimals with a comma, so a number written through the default
		// locale would come out as 39,768403.
		Locale.setDefault(Locale.GERMANY);
		try {
			M2MSvcConfig.instance(SdkRig.app()).setGeofencingLoggedReactions("NOTIFICATION");
			Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(39.768403);
			fix.setLongitude(-86.158068);
			IMLocation reaction = new IMLocation(fix);
			reaction.setReaction(IMLocationNotifier.Reaction.NOTIFICATION);
			GeofencingReactionsLoggingNetTask.appendLog(reaction, SdkRig.app());
			new GeofencingReactionsLoggingNetTask(new GeofencingReactionsLoggingNetTask.Request(SdkRig.app())).run();
		} finally {
			// The default locale is restored before the wait, so a failure cannot leave it changed
			// for later tests.
			Locale.setDefault(locale);
		}
		SdkRig.awaitCall("/location/debug {");
		// The place must be written with decimal points, with a comma only between latitude and
		// longitude.
		assertTrue(SdkRig.calls(), SdkRig.calls().contains("\"storeLatLon\":\"39.768403,-86.158068\""));
	}

	@Test
	public void aStoreComesBackWholeFromAParcel() {
		CP_Location store = new CP_Location();
		store.id = 501;
		store.name = "Marsh Downtown";
		store.latitude = 39.768403;
		store.longitude = -86.158068;
		Parcel parcel = Parcel.obtain();
		store.writeToParcel(parcel, 0);
		// Rewinding to position 0 makes createFromParcel read from the start of what writeToParcel
		// wrote; the two stores are compared by their toString output.
		parcel.setDataPosition(0);
		assertEquals(store.toString(), CP_Location.CREATOR.createFromParcel(parcel).toString());
	}

	@Test
	public void actionsStayAsTheyAreWhenTheServiceDeclaresNoMetaData() {
		// The action is read before updateStaticVars, so the check shows whether that call changed
		// it.
		String action = LocationFixService.LOCATION_REQUEST_ACTION;
		LocationFixService.updateStaticVars(SdkRig.app());
		assertEquals(action, LocationFixService.LOCATION_REQUEST_ACTION);
	}

	/**
	 * The user stays at a place: the location service runs for the requests it is sent (and for its alarm when no
	 * request is open) and the fused location provider answers each open request, until the ad server has the call.
	 */
	private void fixesAt(double lat, double lon, String call) {
		// One network-provider fix at the given place with 10 m accuracy, reused in every round.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(10);
		SdkRig.await(() -> {
			Intent request;
			// Every started service intent is taken off the queue; only those for
			// LocationFixService are run, synchronously through handleIntent, and the others are
			// dropped.
			while ((request = shadowOf(SdkRig.app()).getNextStartedService()) != null) {
				if (request.getComponent().getClassName().equals(LocationFixService.class.getName())) {
					Robolectric.buildIntentService(LocationFixService.class, request).create().handleIntent();
				}
			}
			for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (!locations.getLocationUpdateListeners(provider).isEmpty()) {
					// Each delivery is stamped with the current time, so every fix carries the
					// time it was delivered.
					location.setTime(System.currentTimeMillis());
					locations.simulateLocation(provider, location);
				}
			}
			// When no provider has a listener, no request is open, so the location request alarm
			// is fired to start the next one.
			if (locations.getLocationUpdateListeners().isEmpty()) {
				try {
					SdkRig.fireAlarm(LocationFixService.LOCATION_REQUEST_RECEIVER_ACTION);
				} catch (Exception e) {
					// A BooleanSupplier cannot throw checked exceptions, so fireAlarm's exceptions
					// are wrapped.
					throw new IllegalStateException(e);
				}
			}
			// A round returns true only once the journal holds the expected call; otherwise await
			// idles, sleeps and runs the round again.
			return SdkRig.calls().contains(call);
		});
	}

	static String pushTitle() {
		NotificationManager manager = (NotificationManager) SdkRig.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under id 323000002; returns null when none has been
		// posted.
		Notification push = shadowOf(manager).getNotification(323000002);
		return push == null ? null : push.extras.getString(Notification.EXTRA_TITLE);
	}
}

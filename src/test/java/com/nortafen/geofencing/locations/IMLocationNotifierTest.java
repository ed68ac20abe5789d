/*
 * Feeds five fixes at and near one stored location into IMLocationNotifier. The provider only
 * records the modes it is asked for. The test reads the reaction carried in each
 * LOCATION_NOTIFY_ACTION broadcast and checks their order, and checks that exactly one
 * high-accuracy fix was requested.
 */
package com.nortafen.geofencing.locations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.nortafen.geofencing.Constants;
import com.nortafen.geofencing.Util;
import com.nortafen.geofencing.locations.IMLocationNotifier.Reaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Geofence reactions: stopping near a store raises the alert, the next fix there notifies, then dismissed, then moving. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IMLocationNotifierTest {

	/**
	 * Collects each mode passed to requestLocation, in call order.
	 */
	private final List<IMLocationFixProvider.Mode> requested = new ArrayList<>();

	@Test
	public void reactionsFollowTheUserAroundAStore() {
		Application app = RuntimeEnvironment.getApplication();
		// Only requestLocation does anything in this provider; start, stop and listener
		// registration are ignored.
		IMLocationNotifier notifier = new IMLocationNotifier(app, new IMLocationFixProvider() {
			public void onStart(Mode priority) { }
			public void onStop() { }
			public void requestLocation(Mode priority) { requested.add(priority); }
			public void registerListener(IMLocationChangeListener listener) { }
			public void unregisterListener(IMLocationChangeListener listener) { }
		});
		// The purge comes before the add, so the notifier knows only this one location.
		IMLocationNotifier.purgeLocations(app);
		IMLocationNotifier.addLocations(app, Collections.singletonList(new IMLocation(39.768403, -86.158068, null)));
		// The first two fixes sit on the location. The next two are 0.000097 degrees north, about
		// 11 m. The last is 0.01 degrees north, about 1.1 km. Every fix has 10 m accuracy.
		for (double lat : new double[] {39.768403, 39.768403, 39.7685, 39.7685, 39.778403}) {
			Location fix = new Location("network");
			fix.setLatitude(lat);
			fix.setLongitude(-86.158068);
			fix.setAccuracy(10);
			notifier.onLocationChange(new IMLocation(fix));
		}
		List<Reaction> reactions = new ArrayList<>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (Constants.LOCATION_NOTIFY_ACTION.equals(sent.getAction())) {
				// The location travels as serialized bytes and is rebuilt before its reaction is
				// read.
				reactions.add(((IMLocation) Util.deserializeObject(sent.getByteArrayExtra("location"))).reaction);
			}
		}
		// The five fixes produce six broadcasts, checked in the order they were sent.
		assertEquals(Arrays.asList(Reaction.NONE, Reaction.STOPPED_MOVING, Reaction.INCREASE_ALERT, Reaction.NOTIFICATION,
				Reaction.DISMISSED, Reaction.RESUMED_MOVING), reactions);
		assertEquals(Collections.singletonList(IMLocationFixProvider.Mode.HIGH_ACCURACY), requested);
	}
}

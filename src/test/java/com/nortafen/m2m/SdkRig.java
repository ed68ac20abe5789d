/*
 * Resets the SDK's static state between Robolectric tests, turns on Bluetooth LE, starts the SDK
 * the way an app does and polls the ad server's call journal. freshProcess nulls singletons and
 * empties static maps and collections through reflection, then resets the journal buffer. start
 * registers a callback that queues each result. await and awaitCall idle the main looper in a loop
 * until a condition holds or some journal text appears. calls and freshProcess share the seen
 * buffer, so the journal a test reads covers everything since its last freshProcess.
 */
package com.nortafen.m2m;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Test rig: a fresh SDK process on a device with Bluetooth LE, the ad server's journal, and waiting. */
public final class SdkRig {

	/**
	 * Journal text read so far: each read appends to it and freshProcess empties it, both while
	 * holding its monitor.
	 */
	private static final StringBuilder seen = new StringBuilder();

	private SdkRig() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Clears what a new process would not have: the SDK's singletons, static maps and flags. */
	public static void freshProcess() throws Exception {
		// The array holds pairs of a class name (after the com.nortafen. prefix) and a static
		// field name; the loop steps by two, so the array must keep an even length.
		String[] singletons = {"m2m.internal.State", "singleton", "m2m.internal.data.M2MSvcConfig", "config",
				"m2m.internal.radiusnetworks.ibeacon.IBeaconManager", "instance",
				"geofencing.locations.LocationFixService", "locationFixProvider",
				"geofencing.locations.LocationFixService", "notifier"};
		for (int i = 0; i < singletons.length; i += 2) {
			set(Class.forName("com.nortafen." + singletons[i]), singletons[i + 1], null);
		}
		Class<?> service = Class.forName("com.nortafen.m2m.internal.IBeaconConsumerService");
		// Clearing these registries in place keeps the same objects, so any reference the SDK
		// already holds stays on the emptied instance.
		for (Class<?> c : new Class<?>[] {service, Class.forName("com.nortafen.geofencing.locations.IMLocationNotifier")}) {
			for (Field f : c.getDeclaredFields()) {
				f.setAccessible(true);
				// isStatic is checked before f.get(null) because get(null) on an instance field
				// throws; only static maps and collections are emptied.
				if (Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof Map) {
					((Map<?, ?>) f.get(null)).clear();
				} else if (Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof Collection) {
					((Collection<?>) f.get(null)).clear();
				}
			}
		}
		set(service, "state", service.getDeclaredField("state").getType().getEnumConstants()[0]);
		set(service, "locked", false);
		set(Class.forName("com.nortafen.m2m.geofence.GeofencingBroadcastReceiver"), "shouldSendNotifyExit", false);
		set(Class.forName("com.nortafen.m2m.geofence.GeofencingBroadcastReceiver"), "lastSuccessfulLocationsRequest", 0L);
		// Holding seen across the read and the reset stops another thread's calls from appending
		// between them; calls takes the same monitor again, which Java allows for the owning
		// thread. Lines returned by this read are dropped along with the buffer.
		synchronized (seen) {
			calls();
			seen.setLength(0);
		}
	}

	/**
	 * Works only on static fields, since the target object is null; setAccessible lets it reach
	 * private fields.
	 */
	private static void set(Class<?> c, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Reports the LE feature and an enabled adapter through the Robolectric shadows, so the SDK
	 * sees a device with Bluetooth LE turned on.
	 */
	public static void bluetoothOn() {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	/** The alarm manager goes off for the alarms of this action. */
	public static void fireAlarm(String action) throws Exception {
		AlarmManager alarms = (AlarmManager) SdkRig.app().getSystemService(Context.ALARM_SERVICE);
		// Each alarm whose PendingIntent holds an intent with exactly this action is sent; alarms
		// for other actions are left as they are.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarm.operation.send();
			}
		}
		// Idling the main looper runs what the sent intents posted, so callers see the effect as
		// soon as this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** setContext and startService as the app does; returns the callback's results. */
	public static void start(boolean waitForSuccess) throws Exception {
		// The no-argument start uses the publisher id M2M_APP_UUID_PLACEHOLDER, and its results
		// queue stays local.
		BlockingQueue<String> results = start("M2M_APP_UUID_PLACEHOLDER");
		if (waitForSuccess) {
			// Results have the form "code message", so success is the string form of
			// M2MServiceCallback.SUCCESS followed by " SUCCESS".
			await(() -> results.contains(M2MServiceCallback.SUCCESS + " SUCCESS"));
		}
	}

	/** The callback's results as "code message". */
	public static BlockingQueue<String> start(String publisherId) throws Exception {
		// A LinkedBlockingQueue is used because the callback may add to it from a thread other
		// than the test's.
		final BlockingQueue<String> results = new LinkedBlockingQueue<>();
		// setContext comes before startService; the notification icon set here is the one
		// BeaconVisitTest checks on its push.
		M2MBeaconMonitor.setContext(app());
		M2MBeaconMonitor.setNotificationDrawableId(android.R.drawable.star_on);
		M2MBeaconMonitor.startService(publisherId, (config, result, message) -> results.add(result + " " + message));
		return results;
	}

	/** The calls the ad server has had since freshProcess ("path {params}" lines). */
	public static String calls() {
		// Each call opens a new connection; any failure, whether network or decoding, becomes an
		// IllegalStateException, so lambdas passed to await can call this without handling checked
		// exceptions.
		try (InputStream in = new URL("http://m2m-api.acme.example/standin/calls").openStream()) {
			String more = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			synchronized (seen) {
				// A non-empty read gets a newline after it so the next read starts on a new line;
				// an empty read leaves the buffer unchanged.
				return seen.append(more.isEmpty() ? "" : more + "\n").toString();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void awaitCall(String text) {
		// Matches anywhere in the accumulated journal, so a call already made since freshProcess
		// also satisfies it.
		await(() -> calls().contains(text));
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void await(BooleanSupplier condition) {
		// Uses a wall-clock deadline of 10000 ms; each round idles the looper first, so a
		// condition met by posted work passes without any sleep.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The 50 ms pause between rounds gives background threads time to run; an
				// interrupt ends the loop early and leads to the failure below.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		// The failure message carries the whole journal, which shows the calls that did arrive.
		fail("timed out; server calls: " + calls());
	}
}

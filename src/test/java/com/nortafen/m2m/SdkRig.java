package com.nortafen.m2m;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test rig: a fresh SDK process on a device with Bluetooth LE, the ad server's journal, and waiting. */
public final class SdkRig {

	private static final StringBuilder seen = new StringBuilder();

	private SdkRig() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Clears what a new process would not have: the SDK's singletons, static maps and flags. */
	public static void freshProcess() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		for (String name : new String[] {"m2m.internal.State", "m2m.internal.data.M2MSvcConfig",
				"m2m.internal.radiusnetworks.ibeacon.IBeaconManager", "geofencing.locations.LocationFixService",
				"geofencing.locations.impl.GPSLocationFixProvider"}) {
			for (Field f : Class.forName("com.nortafen." + name).getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType().getName().startsWith("com.nortafen")) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		Class<?> service = Class.forName("com.nortafen.m2m.internal.IBeaconConsumerService");
		for (Field f : service.getDeclaredFields()) {
			f.setAccessible(true);
			if (Map.class.isAssignableFrom(f.getType()) && Modifier.isStatic(f.getModifiers())) {
				((Map<?, ?>) f.get(null)).clear();
			}
		}
		set(service, "state", service.getDeclaredField("state").getType().getEnumConstants()[0]);
		set(service, "locked", false);
		set(Class.forName("com.nortafen.m2m.geofence.GeofencingBroadcastReceiver"), "shouldSendNotifyExit", false);
		set(Class.forName("com.nortafen.m2m.geofence.GeofencingBroadcastReceiver"), "lastSuccessfulLocationsRequest", 0L);
		synchronized (seen) {
			calls();
			seen.setLength(0);
		}
	}

	private static void set(Class<?> c, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static void bluetoothOn() {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	/** setContext and startService as the app does; returns the callback's results. */
	public static BlockingQueue<Integer> start(boolean waitForSuccess) throws Exception {
		final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
		M2MBeaconMonitor.setContext(app());
		M2MBeaconMonitor.setNotificationDrawableId(android.R.drawable.star_on);
		M2MBeaconMonitor.startService("M2M_APP_UUID_PLACEHOLDER", (config, result, message) -> results.add(result));
		if (waitForSuccess) {
			await(() -> results.contains(M2MServiceCallback.SUCCESS));
		}
		return results;
	}

	/** The calls the ad server has had since freshProcess ("path {params}" lines). */
	public static String calls() {
		try (InputStream in = new URL("http://m2m-api.acme.example/standin/calls").openStream()) {
			String more = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			synchronized (seen) {
				return seen.append(more.isEmpty() ? "" : more + "\n").toString();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void awaitCall(String text) {
		await(() -> calls().contains(text));
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void await(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + t.getKey().getName()); for (StackTraceElement e : t.getValue()) System.out.println("   " + e); }
		fail("timed out; server calls: " + calls());
	}
}

/*
 * Robolectric tests of the beacon consumer service's life cycle, each starting with Bluetooth on
 * and the SDK started. They drive the monitor's background and foreground calls, stop requests and
 * Bluetooth broadcasts. They check three things: the service state read through
 * IBeaconConsumerService.getState(), the service intents queued on the shadow application, and the
 * calls recorded by SdkRig.
 */
package com.nortafen.m2m.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.SdkRig;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.service.IBeaconService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** S2, S7, S8: the beacon service follows foreground and background, and reports adapter events and its states. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceStateTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one starts from fresh process state, with Bluetooth
		// switched on before the SDK is started.
		SdkRig.freshProcess();
		SdkRig.bluetoothOn();
		SdkRig.start(true);
	}

	@Test
	public void backgroundStopsAndForegroundStartsMonitoringAsConfigured() {
		// Background monitoring is switched off here, so going to the background is expected to
		// stop the service rather than keep it running.
		M2MSvcConfig.instance(SdkRig.app()).setBackground(false);
		M2MBeaconMonitor.onBackground();
		assertEquals(IBeaconConsumerService.State.SHUTTINGDOWN, IBeaconConsumerService.getState());
		boolean stopSent = false;
		// Drains every queued service intent, because starts queued by setUp may sit ahead of the
		// stop. stopSent ends true if any action ends with .SHUTDOWN_ACTION.
		for (Intent sent; (sent = shadowOf(SdkRig.app()).getNextStartedService()) != null; ) {
			stopSent |= sent.getAction() != null && sent.getAction().endsWith(".SHUTDOWN_ACTION");
		}
		assertTrue(stopSent);
		M2MBeaconMonitor.onForeground();
		assertEquals(IBeaconConsumerService.State.STARTINGUP, IBeaconConsumerService.getState());
		// The queue was emptied above, so the next started service is the one onForeground queued.
		assertEquals(IBeaconConsumerService.class.getName(), shadowOf(SdkRig.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void stopReachingAServiceThatIsNotRunningLeavesItOff() {
		IBeaconConsumerService.stopService(SdkRig.app());
		Intent stop;
		// Skips the intents queued by setUp until it reaches the shutdown intent that stopService
		// queued.
		do {
			stop = shadowOf(SdkRig.app()).getNextStartedService();
		} while (!IBeaconConsumerService.SHUTDOWN_ACTION.equals(stop.getAction()));
		// Delivers that stop to a freshly created service that was never started, which is
		// expected to end OFF rather than SHUTTINGDOWN.
		Robolectric.buildService(IBeaconConsumerService.class, stop).create().startCommand(0, 1);
		assertEquals(IBeaconConsumerService.State.OFF, IBeaconConsumerService.getState());
	}

	@Test
	public void stateChangesReachQa() {
		M2MBeaconMonitor.onBackground();
		// Waits until a call to this path is recorded before its fields are checked.
		SdkRig.awaitCall("/qa/state-change");
		// A last state of NONE marks the first state the service reports.
		assertTrue(SdkRig.calls().contains("newState=STARTINGUP, lastState=NONE"));
	}

	@Test
	public void adapterTurnedOffIsLoggedOnceConfirmed() {
		M2MBeaconMonitor.onBackground();
		BeaconVisitTest.startBeaconService();
		// STATE_OFF is broadcast twice, because the log entry is expected only once the adapter
		// being off is confirmed.
		for (int i = 0; i < 2; i++) {
			SdkRig.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
					.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		}
		SdkRig.awaitCall("/device-log/entry");
		assertTrue(SdkRig.calls().contains("type=ble, data=BLE_ADAPTER_UNAVAILABLE"));
	}

	@Test
	public void adapterEventWithNoOrAnUnknownNameIsIgnored() {
		M2MBeaconMonitor.onBackground();
		// Sent to the app's own package. The first broadcast has no event extra, and the second
		// names an event the service is expected to ignore.
		Intent event = new Intent(IBeaconService.EVENT_ACTION).setPackage(SdkRig.app().getPackageName());
		SdkRig.app().sendBroadcast(event);
		SdkRig.app().sendBroadcast(new Intent(event).putExtra("event", "BLE_ADAPTER_RESET"));
		// Runs the queued main-looper work, so both broadcasts are handled before the state is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// STARTINGUP is the state onBackground left, so seeing it again shows neither event
		// changed the state.
		assertEquals(IBeaconConsumerService.State.STARTINGUP, IBeaconConsumerService.getState());
	}
}

package com.nortafen.m2m.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.SdkRig;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.service.IBeaconService;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** S3: beacons seen by the radio lead to notify, decision and the action's notification; leaving sends the exit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconVisitTest {

	static final String STORE_UUID = "8deefbb9-f738-4297-8040-96668bb44281";

	@Before
	public void setUp() throws Exception {
		SdkRig.freshProcess();
		SdkRig.bluetoothOn();
	}

	@Test
	public void visitNotifiesDecidesAndPostsTheCampaignsPush() throws Exception {
		SdkRig.start(true);
		M2MBeaconMonitor.onBackground();
		startBeaconService();
		advertise(STORE_UUID, 1, 1);
		advertise("0a0b0c0d-0000-0000-0000-000000000001", 9, 9);
		fireAlarm(IBeaconConsumerService.RANGING_TIMER_ACTION);
		SdkRig.awaitCall("/advertiser/decision");
		String calls = SdkRig.calls();
		assertTrue(calls, calls.contains("ibeacon[" + STORE_UUID.toUpperCase() + "][1][1][signal]=-60"));
		assertTrue(calls, calls.contains("/i-beacon/notify-wild") && calls.contains("[mac]=00:11:22:33:44:55"));
		SdkRig.await(() -> "Fresh bread in aisle 4!".equals(pushTitle()));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		SdkRig.awaitCall("/i-beacon/notify-exit {m2m_rels=223");
		SdkRig.await(() -> "Thanks for shopping with us.".equals(pushTitle()));
	}

	static void startBeaconService() {
		Application app = SdkRig.app();
		IBeaconService radio = Robolectric.setupService(IBeaconService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IBeaconService.class), radio.onBind(null));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(IBeaconConsumerService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(IBeaconConsumerService.class, start).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An iBeacon advertisement as the Bluetooth LE scanner reports it. */
	static void advertise(String uuid, int major, int minor) {
		UUID id = UUID.fromString(uuid);
		byte[] record = ByteBuffer.allocate(27).put(new byte[] {0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15})
				.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
				.putShort((short) major).putShort((short) minor).put((byte) -59).array();
		BluetoothAdapter adapter = ((BluetoothManager) SdkRig.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -60, 0);
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(1, result);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void fireAlarm(String action) throws Exception {
		AlarmManager alarms = (AlarmManager) SdkRig.app().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarm.operation.send();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String pushTitle() {
		NotificationManager manager = (NotificationManager) SdkRig.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification push = shadowOf(manager).getNotification(323000002);
		return push == null ? null : push.extras.getString(Notification.EXTRA_TITLE);
	}
}

/*
 * Drives the beacon flow. The SDK starts, IBeaconConsumerService is started with an IBeaconService
 * bound as its radio, and scan delivers iBeacon advertisements straight to the registered LE scan
 * callbacks. Fired alarms and the main looper's clock move ranging and exit timing forward, while
 * the ad server's journal and the notification manager show the results. Other tests cover
 * interstitials and their tracking pixels, a pixel sent to a local HTTP server, the back button,
 * push updates, restarts of the consumer service, in-store strategy regions, a lock-order race, a
 * report cooldown and report timestamps.
 */
package com.nortafen.m2m.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.ImpressionTrackingNetTask;
import com.nortafen.m2m.internal.network.NetworkTask;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeaconManager;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.service.IBeaconService;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** S3: beacons seen by the radio lead to notify, decision and the action's notification; leaving sends the exit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconVisitTest {

	/**
	 * Proximity UUID used for the store's beacons in these tests; the journal reports it in upper
	 * case.
	 */
	static final String STORE_UUID = "8deefbb9-f738-4297-8040-96668bb44281";

	@Before
	public void setUp() throws Exception {
		SdkRig.freshProcess();
		SdkRig.bluetoothOn();
	}

	@Test
	public void visitNotifiesDecidesAndPostsTheCampaignsPush() throws Exception {
		SdkRig.start(true);
		// The publisher message and URL set here must appear on the calls as pub_push=1 and
		// pub_link=1, and the keywords as the JSON object {"aisle":"bakery"}.
		M2MBeaconMonitor.setPublisherMessage("Deals today");
		M2MBeaconMonitor.setPublisherUrl("https://www.grocer.example/deals");
		HashMap<String, String> keywords = new HashMap<>();
		keywords.put("aisle", "bakery");
		M2MBeaconMonitor.setTagKeywords(keywords);
		// onBackground comes before startBeaconService, which takes the consumer's start intent
		// from the started-service queue, so that intent must already be there.
		M2MBeaconMonitor.onBackground();
		startBeaconService();
		advertise(STORE_UUID, 1, 1);
		// The second UUID is not the store's; it must be reported through /i-beacon/notify-wild
		// with the device address and the tx value.
		advertise("0a0b0c0d-0000-0000-0000-000000000001", 9, 9);
		// Robolectric's alarm manager never goes off by itself, so the ranging timer alarm is
		// fired by hand.
		SdkRig.fireAlarm(IBeaconConsumerService.RANGING_TIMER_ACTION);
		SdkRig.awaitCall("/advertiser/decision");
		SdkRig.awaitCall("/i-beacon/notify-wild");
		String calls = SdkRig.calls();
		// signal -60 is the rssi that scan puts on the ScanResult, and tx -59 is the last byte of
		// its record.
		assertTrue(calls, calls.contains("ibeacon[" + STORE_UUID.toUpperCase() + "][1][1][signal]=-60"));
		assertTrue(calls, calls.contains("[0A0B0C0D-0000-0000-0000-000000000001][9][9][00:11:22:33:44:55][tx]=-59"));
		assertTrue(calls, calls.contains("pub_push=1, pub_link=1") && calls.contains("keywords={\"aisle\":\"bakery\"}"));
		SdkRig.await(() -> "Fresh bread in aisle 4!".equals(pushTitle()));
		assertEquals(android.R.drawable.star_on, push().getSmallIcon().getResId());

		// idleFor moves the looper's clock 12 s ahead and runs whatever falls due, without real
		// waiting; the beacon's absence must then lead to the exit call and the exit push.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		SdkRig.awaitCall("/i-beacon/notify-exit {m2m_rels=223");
		SdkRig.await(() -> "Thanks for shopping with us.".equals(pushTitle()));
	}

	@Test
	public void interstitialShowsWithItsPixelsAndAQueuedOneShowsOnForeground() throws Exception {
		SdkRig.start(true);
		M2MBeaconMonitor.onBackground();
		startBeaconService();
		// Two sightings of the store UUID, minors 2 and 3, must lead to the cheese interstitial
		// and its two pixel calls. Once an interstitial action handler is queued, onForeground
		// must show the fruit one.
		advertise(STORE_UUID, 1, 2);
		advertise(STORE_UUID, 1, 3);
		SdkRig.fireAlarm(IBeaconConsumerService.RANGING_TIMER_ACTION);
		// shownInterstitial removes one started activity per call, so await keeps removing them
		// until the cheese page comes up.
		SdkRig.await(() -> "https://m2m-api.acme.example/ads/cheese.html".equals(shownInterstitial()));
		SdkRig.awaitCall("/pixel/cheese-1");
		SdkRig.awaitCall("/pixel/cheese-2");
		// A non-null handler on State shows the second interstitial is queued for the next
		// foreground.
		SdkRig.await(() -> State.singleton().getInterstitialActionHandler() != null);
		M2MBeaconMonitor.onForeground();
		SdkRig.await(() -> "https://m2m-api.acme.example/ads/fruit.html".equals(shownInterstitial()));
	}

	@Test
	public void aPixelIsFiredAtItsOwnHost() throws Exception {
		List<String> hits = new CopyOnWriteArrayList<>();
		// Port 0 lets the system choose a free port, which is read back with
		// getAddress().getPort(). The handler records each request path and answers 200 with no
		// body, which a length of -1 means.
		HttpServer pixelHost = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		pixelHost.createContext("/", ex -> {
			hits.add(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		pixelHost.start();
		try {
			// The assertion right after run() relies on the request having completed within run.
			new ImpressionTrackingNetTask(new ImpressionTrackingNetTask.Request(SdkRig.app(),
					"http://localhost:" + pixelHost.getAddress().getPort() + "/pixel/p1")).run();
			assertEquals(Collections.singletonList("/pixel/p1"), hits);
		} finally {
			// The server is stopped at once, even when the assertion fails.
			pixelHost.stop(0);
		}
	}

	@Test
		public void backFromAnInterstitialOfAnAppWithNoLauncherActivityClosesIt() {
		Application app = SdkRig.app();
		M2MBeaconMonitor.setContext(app);
		// With this activity removed from the package manager, pressing back on the interstitial
		// must still finish it.
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, "com.nornedex.marsh.home.HomeActivity"));
		M2MWebViewActivity.launch(app, "https://m2m-api.acme.example/ads/cheese.html");
		shadowOf(Looper.getMainLooper()).idle();
		// launch only requests the activity; the started intent is taken from the queue and built
		// through setup, which brings the activity up to resumed.
		M2MWebViewActivity interstitial = Robolectric.buildActivity(M2MWebViewActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		interstitial.onBackPressed();
		assertTrue(interstitial.isFinishing());
	}

	@Test
	public void pushUpdatedUnderItsIdOpensWithItsNewText() throws Exception {
		SdkRig.start(true);
		// Both notifications share one id, so the second replaces the first, and the tapped intent
		// must carry the second one's title and message.
		UiUtil.sendNotification(SdkRig.app(), 323000002, "Fresh bread", "in aisle 4");
		UiUtil.sendNotification(SdkRig.app(), 323000002, "Thanks", "for shopping with us");
		Intent tapped = shadowOf(push().contentIntent).getSavedIntent();
		assertEquals("Thanks", tapped.getStringExtra("title"));
		assertEquals("for shopping with us", tapped.getStringExtra("message"));
	}

	/**
	 * Each call removes the next started activity, whatever it is; only an M2MWebViewActivity
	 * start gives back its url extra, and any other gives null.
	 */
	private static String shownInterstitial() {
		Intent shown = shadowOf(SdkRig.app()).getNextStartedActivity();
		return shown != null && shown.getComponent().getClassName().equals(M2MWebViewActivity.class.getName())
				? shown.getStringExtra("url") : null;
	}

	/**
	 * Returns the controller so a test can send further start commands.
	 */
	static ServiceController<IBeaconConsumerService> startBeaconService() {
		Application app = SdkRig.app();
		Intent start;
		// Started-service intents that have an action or are for another class are passed over;
		// the loop stops at the first plain start of IBeaconConsumerService, so one must be
		// queued.
		do {
			start = shadowOf(app).getNextStartedService();
		} while (start.getAction() != null || !start.getComponent().getClassName().equals(IBeaconConsumerService.class.getName()));
		IBeaconService radio = Robolectric.setupService(IBeaconService.class);
		// When the consumer binds IBeaconService it gets this radio's binder, so it works with
		// this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IBeaconService.class), radio.onBind(null));
		// startCommand(0, 1) passes flags 0 and start id 1; later restarts use higher ids.
		ServiceController<IBeaconConsumerService> service = Robolectric.buildService(IBeaconConsumerService.class, start).create().startCommand(0, 1);
		// Idling runs what create and startCommand posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	@Test
	public void serviceStartedAgainWithNoStrategyTypeMonitorsAgain() throws Exception {
		SdkRig.start(true);
		M2MBeaconMonitor.onBackground();
		ServiceController<IBeaconConsumerService> service = startBeaconService();
		// The strategy type is cleared before the second start command (start id 2); the service
		// must then still move to ranging on a sighting.
		M2MSvcConfig.instance(SdkRig.app()).setStrategyType(null);
		service.startCommand(0, 2);
		advertise(STORE_UUID, 1, 6);
		// getState is read right after advertise, which delivers the scan and then idles the
		// looper.
		assertEquals(IBeaconConsumerService.State.RANGING, IBeaconConsumerService.getState());
		SdkRig.awaitCall("newState=RANGING");
	}

	@Test
	public void leavingAnInStoreMicroRegionStopsRangingItsUuid() throws Exception {
		SdkRig.start(true);
		// The answer goes straight through NetworkTask.Result and puts the in-store strategy, with
		// minor 7 as its only listed beacon, into the config.
		new NetworkTask.Result(SdkRig.app(), new JSONObject("{status: {result: 1}, data: {actions: [{type: strategy_switch,"
				+ " strategy: in-store, beacons: [{proximity_uuid: '" + STORE_UUID + "', major: '1', minor: '7'}]}]}}"));
		M2MBeaconMonitor.onBackground();
		startBeaconService();
		advertise(STORE_UUID, 1, 7);
		// Each 6 s idle moves the clock forward. Minor 8 is not among the listed beacons, and by
		// the end no region may still be ranged, the exit must have been sent and the state must
		// have gone from RANGING back to MONITORING.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		advertise(STORE_UUID, 1, 8);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(0, IBeaconManager.getInstanceForApplication(SdkRig.app()).getRangedRegions().size());
		SdkRig.awaitCall("/i-beacon/notify-exit");
		SdkRig.awaitCall("newState=MONITORING, lastState=RANGING");
	}

	static void advertise(String uuid, int major, int minor) {
		scan(uuid, major, minor);
		// Idling after the scan runs what the callbacks posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An iBeacon advertisement as the Bluetooth LE scanner reports it, on the caller's thread. */
	static void scan(String uuid, int major, int minor) {
		// The record is 27 bytes: six header bytes, the UUID's 16 bytes, major and minor as two
		// bytes each, then one tx byte. ByteBuffer is big-endian by default, so minor 5 becomes
		// the bytes 0x00 0x05; the casts to short keep only the low 16 bits of larger values.
		UUID id = UUID.fromString(uuid);
		byte[] record = ByteBuffer.allocate(27).put(new byte[] {0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15})
				.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
				.putShort((short) major).putShort((short) minor).put((byte) -59).array();
		BluetoothAdapter adapter = ((BluetoothManager) SdkRig.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The result comes from a fixed device address, with rssi -60 and timestamp 0.
		ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -60, 0);
		// Every registered scan callback receives the result with callback type 1 on the calling
		// thread, so a test can deliver it from a thread of its own.
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(1, result);
		}
	}

	@Test
	public void regionEnteredOnTheScannerThreadWhileRangingIsClearedStartsRanging() throws Exception {
		SdkRig.start(true);
		M2MBeaconMonitor.onBackground();
		startBeaconService();
		// The static regionsRanging map is read through reflection so the test can hold its
		// monitor.
		Field field = IBeaconConsumerService.class.getDeclaredField("regionsRanging");
		field.setAccessible(true);
		Object ranging = field.get(null);
		Thread scanner = new Thread(() -> scan(STORE_UUID, 1, 5));
		// The clearing thread holds that monitor, starts the scanner, waits until the scanner is
		// BLOCKED on a monitor, and then reads the state. If reading the state waited for a lock
		// the blocked scanner holds, neither thread would finish.
		Thread clearing = new Thread(() -> {
			synchronized (ranging) { // as clearAllRanging, which reads the state while it holds the map
				scanner.start();
				while (scanner.getState() != Thread.State.BLOCKED) {
					Thread.onSpinWait();
				}
				IBeaconConsumerService.getState();
			}
		});
		// Daemon threads keep a hung pair from holding up the JVM; the 5 s joins and the isAlive
		// check turn a deadlock into a test failure.
		scanner.setDaemon(true);
		clearing.setDaemon(true);
		clearing.start();
		clearing.join(5000);
		scanner.join(5000);
		assertFalse(clearing.isAlive() || scanner.isAlive());
		// Once both threads finish, the sighting made while the map was held must still have
		// started ranging.
		assertEquals(IBeaconConsumerService.State.RANGING, IBeaconConsumerService.getState());
		SdkRig.awaitCall("newState=RANGING");
	}

	@Test
	public void beaconSeenAgainWithinItsCooldownIsNotReportedAgain() throws Exception {
		SdkRig.start(true);
		M2MBeaconMonitor.onBackground();
		startBeaconService();
		// The first visit is a sighting of minor 4, the ranging alarm and the decision call,
		// followed by 12 s of looper time and the sleeping timer alarm; the consumer service is
		// then started again and sees the same beacon.
		advertise(STORE_UUID, 1, 4);
		SdkRig.fireAlarm(IBeaconConsumerService.RANGING_TIMER_ACTION);
		SdkRig.awaitCall("/advertiser/decision");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		SdkRig.fireAlarm(IBeaconConsumerService.SLEEPING_TIMER_ACTION);
		startBeaconService();
		advertise(STORE_UUID, 1, 4);
		SdkRig.fireAlarm(IBeaconConsumerService.RANGING_TIMER_ACTION);
		// The test sleeps 1500 ms of real time before reading the journal, so a second report has
		// time to show up.
		Thread.sleep(1500);
		String calls = SdkRig.calls();
		// The notify call appears once when its first and last positions match; three pieces from
		// the split mean two RANGING transitions, one per visit.
		assertEquals(calls, calls.indexOf("/i-beacon/notify {"), calls.lastIndexOf("/i-beacon/notify {"));
		assertEquals(calls, 3, calls.split("newState=RANGING").length);
	}

	@Test
	public void rangedBeaconIsReportedWithItsSightingTime() throws Exception {
		SdkRig.start(true);
		// An offset of 3600 s is set before the sighting, so a timestamp shifted by it would miss
		// the 60 s window by an hour.
		M2MSvcConfig.instance(SdkRig.app()).setServer_time_offset(3600);
		M2MBeaconMonitor.onBackground();
		startBeaconService();
		// The sighting time, in whole seconds.
		long seen = System.currentTimeMillis() / 1000;
		advertise(STORE_UUID, 1, 5);
		SdkRig.fireAlarm(IBeaconConsumerService.RANGING_TIMER_ACTION);
		SdkRig.awaitCall("/i-beacon/notify {");
		// The pattern captures the timestamp sent for major 1, minor 5.
		Matcher sent = Pattern.compile("\\]\\[1\\]\\[5\\]\\[timestamp\\]=(\\d+)").matcher(SdkRig.calls());
		assertTrue(SdkRig.calls(), sent.find() && Math.abs(Long.parseLong(sent.group(1)) - seen) < 60);
	}

	static Notification push() {
		NotificationManager manager = (NotificationManager) SdkRig.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under id 323000002; null when none has been posted.
		return shadowOf(manager).getNotification(323000002);
	}

	static String pushTitle() {
		Notification push = push();
		return push == null ? null : push.extras.getString(Notification.EXTRA_TITLE);
	}
}

/*
 * Tests, one at a time, the rules the SDK's work depends on. Intents signed by addIntentSignature
 * pass both validators, and changed or unsigned ones fail. An unknown publisher's start brings
 * back the server's error and no instance id. Answers' actions apply only with a non-error status,
 * strategy beacons compare equal regardless of UUID case, config values survive a failed init and
 * a new process, and ExecutorUtil does not deadlock when two schedules overlap. setUp gives each
 * test a fresh process with Bluetooth on and the SDK's context set.
 */
package com.nortafen.m2m.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nortafen.geofencing.Util;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.SdkRig;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;
import com.nortafen.m2m.internal.network.NetworkTask;

import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the jobs rest on: intent signatures, server error answers, and how answers' actions are read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkRulesTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		SdkRig.freshProcess();
		SdkRig.bluetoothOn();
		app = SdkRig.app();
		M2MBeaconMonitor.setContext(app);
	}

	@Test
	public void onlyIntentsSignedWithThisInstallsSecretAreTrusted() {
		Intent signed = new Intent("x");
		// The forged copy keeps everything from the signed intent but replaces m2m.sign.uuid, and
		// that change alone must make validation fail.
		Util.addIntentSignature(app, signed);
		assertTrue(M2MServiceUtil.validateIntentSignature(app, signed));
		assertTrue(Util.validateIntentSignature(app, signed));
		Intent forged = new Intent(signed).putExtra("m2m.sign.uuid", "another nonce");
		assertFalse(Util.validateIntentSignature(app, forged));
		// An intent that was never signed must fail too.
		assertFalse(Util.validateIntentSignature(app, new Intent("x")));
		// Starting the consumer service with an unsigned intent must leave its state at OFF.
		Robolectric.buildService(IBeaconConsumerService.class, new Intent(app, IBeaconConsumerService.class)).create().startCommand(0, 1);
		assertEquals(IBeaconConsumerService.State.OFF, IBeaconConsumerService.getState());
	}

	@Test
	public void unknownPublisherGetsTheServersErrorAndNoInstance() throws Exception {
		BlockingQueue<String> results = SdkRig.start("no-such-publisher");
		// The failed start reports code -1 and the server's message through the callback.
		SdkRig.await(() -> results.contains("-1 unknown publisher no-such-publisher"));
		// No instance id may be stored after the failure.
		assertEquals(null, M2MSvcConfig.instance(app).getInstanceId());
	}

	@Test
	public void answersRunTheirKnownActionsUnlessTheStatusIsAnError() throws Exception {
		// An error status (result -1) must apply none of the actions, so the offset keeps its
		// value of 0; org.json accepts the unquoted keys and values in these strings.
		new NetworkTask.Result(app, new JSONObject("{status: {result: -1}, data: {actions: [{type: config, server_offset: 7}]}}"));
		assertEquals(0, M2MSvcConfig.instance(app).getServer_time_offset());
		// With result 1, the config action sets the offset and the strategy switch stores its type
		// and beacons, with major parsed from the string '7'. The interstitial action must not
		// start an activity at once.
		new NetworkTask.Result(app, new JSONObject("{status: {result: 1}, data: {actions: [{type: config, server_offset: 42},"
				+ "{type: display_interstitial, url: 'https://m2m-api.acme.example/x', expiration: 600},"
				+ "{type: strategy_switch, strategy: in-store, beacons: [{proximity_uuid: E2C5, major: '7', minor: '1'}]}]}}"));
		M2MSvcConfig config = M2MSvcConfig.instance(app);
		assertEquals(42, config.getServer_time_offset());
		assertEquals("in-store", config.getStrategyType());
		assertEquals(7, config.getBeaconsList().get(0).getMajor());
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// The title template's {publisher_user_id} must be filled with the user id when the
		// pub_push action posts its notification, here under id 323000001.
		M2MBeaconMonitor.setPublisherTitle("Hi {publisher_user_id}");
		M2MBeaconMonitor.setPublisherUserId("shopper-7");
		State.singleton().setActionHandlerReplacementFields(new JSONObject());
		// actions is a single object here rather than an array, and its action must still run.
		new NetworkTask.Result(app, new JSONObject("{status: {result: 1}, data: {actions: {type: pub_push}}}"));
		Notification push = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(323000001);
		assertEquals("Hi shopper-7", push.extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void strategyBeaconsEqualTheirUpperCasedCopies() throws Exception {
		// The first beacon is given in lower case and must equal a copy built with E2C5; the
		// second has the text 'null' as its UUID and must not.
		new NetworkTask.Result(app, new JSONObject("{status: {result: 1}, data: {actions: [{type: strategy_switch, strategy: in-store,"
				+ " beacons: [{proximity_uuid: e2c5, major: '7', minor: '1'}, {proximity_uuid: 'null', major: '7', minor: '1'}]}]}}"));
		IBeacon copy = new IBeacon();
		copy.setProximityUuid("E2C5");
		copy.setMajor(7);
		copy.setMinor(1);
		assertEquals(copy, M2MSvcConfig.instance(app).getBeaconsList().get(0));
		assertFalse(copy.equals(M2MSvcConfig.instance(app).getBeaconsList().get(1)));
	}

	@Test
	public void configKeepsItsSettingsAcrossARestartAndAFailedInit() throws Exception {
		M2MSvcConfig config = M2MSvcConfig.instance(app);
		config.setServer_time_offset(42);
		config.setGeofenceLocRefreshRetries(5);
		// onInitSuccess runs after 42 and 5 are set; the later changes, offset 7 and a null beacon
		// list, are followed by onInitFailed, after which the offset must read 42 again.
		config.onInitSuccess(app);
		config.setServer_time_offset(7);
		config.setBeaconsList(null);
		config.onInitFailed(app);
		assertEquals(42, config.getServer_time_offset());
		// freshProcess drops the config singleton, so instance builds a new one, which must still
		// read 42 and 5.
		SdkRig.freshProcess();
		config = M2MSvcConfig.instance(app);
		assertEquals(42, config.getServer_time_offset());
		assertEquals(5, config.getGeofenceLocRefreshRetries());
	}

	@Test
		public void aDelayedTaskScheduledWhileAnImmediateOneIsBeingScheduledRuns() throws Exception {
		// A single-instance task of a class of its own, whose slot the SDK's decisions don't share.
		Runnable decision = new AdvertiserDecisionNetTask(new AdvertiserDecisionNetTask.Request(app)) { };
		// The delayed thread schedules the decision task with 600 as its delay.
		Thread delayed = new Thread(() -> ExecutorUtil.executeTask(decision, 600));
		// The immediate thread holds ExecutorUtil's class monitor, starts the delayed thread,
		// waits until it is BLOCKED on a monitor, then schedules an empty task while still holding
		// the monitor. If the two calls waited on each other, a thread would stay stuck.
		Thread immediate = new Thread(() -> {
			synchronized (ExecutorUtil.class) { // the immediate executeTask has begun
				delayed.start();
				while (delayed.getState() != Thread.State.BLOCKED) {
					Thread.onSpinWait();
				}
				ExecutorUtil.executeTask(() -> { });
			}
		});
		// Daemon threads and 5 s joins make a deadlock show up as a failing isAlive check rather
		// than a hung run.
		delayed.setDaemon(true);
		immediate.setDaemon(true);
		immediate.start();
		immediate.join(5000);
		delayed.join(5000);
		assertFalse(immediate.isAlive() || delayed.isAlive());
	}
}

/*
 * Starts the SDK with demo mode on and both opt-ins off, then checks the /publisher/init
 * parameters and the stored config. It then checks that a second start sends no new init, while
 * updateService does. The journal text taken after the first start marks where later calls begin.
 */
package com.nortafen.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.nortafen.m2m.internal.data.M2MSvcConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * S1: startService posts /publisher/init, stores the config and instance and calls back with SUCCESS; within the init
 * interval a start calls back without a new init, while updateService always inits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartServiceTest {

	@Before
	public void setUp() throws Exception {
		SdkRig.freshProcess();
		SdkRig.bluetoothOn();
	}

	@Test
	public void startServiceInitsAndCallsBackWithSuccess() throws Exception {
		M2MBeaconMonitor.setContext(SdkRig.app());
		M2MBeaconMonitor.setDemoMode(true);
		M2MBeaconMonitor.setOptInForPush(false);
		M2MBeaconMonitor.setOptInForGeofencing(false);
		SdkRig.start(true);
		// This snapshot is taken after the first start; its length is the offset from which later
		// init calls are searched.
		String init = SdkRig.calls();
		assertTrue(init, init.contains("/publisher/init {uuid=") && init.contains("pub_id=M2M_APP_UUID_PLACEHOLDER")
				&& init.contains("demo_mode=1") && init.contains("enable_local_push=0"));
		M2MSvcConfig config = M2MSvcConfig.instance(SdkRig.app());
		assertEquals(3, config.getProximityUuids().size());
		assertTrue(config.getInstanceId().length() > 0);
		assertTrue(M2MBeaconMonitor.getConfig().isDemoModeOn());
		assertFalse("the init answer keeps the opt-outs", config.isOptedInForPush() || config.isOptedInForGeofencing());

		SdkRig.start(true);
		// Searching from init.length looks only at text appended since the snapshot, because the
		// buffer only grows until freshProcess. The second start also waited for SUCCESS, so no
		// init here means it answered without one.
		assertTrue(SdkRig.calls().indexOf("/publisher/init", init.length()) < 0);
		M2MBeaconMonitor.updateService(null);
		// updateService(null) must add an init after the snapshot within await's time limit.
		SdkRig.await(() -> SdkRig.calls().indexOf("/publisher/init", init.length()) >= 0);
	}
}

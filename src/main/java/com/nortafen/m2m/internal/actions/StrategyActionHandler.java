/*
 * Turns the action's JSON into IBeacon records, stores the strategy type, beacons and ranging time
 * in M2MSvcConfig, and commits it. The beacon service is restarted only if it is already running.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;

import com.nortafen.m2m.internal.IBeaconConsumerService;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Switches the beacon strategy ("strategy": "original" or "in-store", with the store's "beacons" of
 * proximity_uuid/major/minor and its "ranging_time"), stores it and restarts a running beacon service on it.
 */
public class StrategyActionHandler extends ActionHandler {

	public StrategyActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
		Context ctx = context.androidContext().getApplicationContext();
		M2MSvcConfig svcConfig = M2MSvcConfig.instance(ctx);
		List<IBeacon> beacons = new ArrayList<IBeacon>();
		JSONArray list = config.optJSONArray("beacons");
		// A missing beacons array gives an empty list, which still replaces the stored one.
		for (int i = 0; list != null && i < list.length(); i++) {
			IBeacon beacon = new IBeacon();
			JSONObject json = list.optJSONObject(i);
			// Only fields whose enum name appears as a key are set, and their values are passed to
			// the Field as strings; the rest keep IBeacon's defaults.
			for (IBeacon.Field field : IBeacon.Field.values()) {
				if (json.has(field.name())) {
					field.apply(json.optString(field.name()), beacon);
				}
			}
			beacons.add(beacon);
		}
		svcConfig.setStrategyType(config.optString("strategy", "original"));
		svcConfig.setBeaconsList(beacons);
		// Without ranging_time the stored time is kept.
		svcConfig.setInStoreRangingTime(config.optInt("ranging_time", svcConfig.getInStoreRangingTime()));
		svcConfig.commit(ctx);
		if (M2MServiceUtil.isServiceStarted(ctx)) {
			IBeaconConsumerService.startService(ctx);
		}
	}
}

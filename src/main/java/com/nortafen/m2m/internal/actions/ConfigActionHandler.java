/*
 * Writes the server time offset from an action into the persisted service configuration.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.data.M2MSvcConfig;

import org.json.JSONObject;

public class ConfigActionHandler extends ActionHandler {
	public ConfigActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
		final M2MSvcConfig m = M2MSvcConfig.instance(context.androidContext());
		// A missing "server_offset" resets the stored offset to 0 rather than leaving it
		// unchanged.
		m.setServer_time_offset(this.config.optInt("server_offset", 0));
		m.commit(context.androidContext());
	}
}

package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;

import org.json.JSONObject;

/**
 * Keeps the interstitial (same fields as "disply_interstitial") until the app next comes to the foreground.
 */
public class QueueInterstitialActionHandler extends ActionHandler {

	public QueueInterstitialActionHandler(JSONObject config) {
		super(config);
	}

	@Override
	protected void handle(ActionHandlerContext context) {
		State.singleton().setInterstitialActionHandler(new DisplayInterstitialActionHandler(config));
	}
}

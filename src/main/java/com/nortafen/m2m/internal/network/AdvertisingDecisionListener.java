/*
 * Turns each outcome of an advertiser decision request (success, HTTP error or exception) into a
 * one-line message. The message is always logged, and it is also posted as an "M2M" notification
 * under the id given at construction only when DEBUG_NOTIFS is set.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.UiUtil;

import org.apache.http.HttpResponse;

/**
 * Listens to /advertiser/decision (whose actions have already run in its Result); in builds with debug notifications
 * it posts the outcome under its notification id.
 */
public class AdvertisingDecisionListener extends NetworkTask.Listener<AdvertiserDecisionNetTask.Request, AdvertiserDecisionNetTask.Result> {

	private static final String TAG = "m2m.AdvertisingDecisionListener";

	private final int notificationId;

	public AdvertisingDecisionListener(int notificationId) {
		this.notificationId = notificationId;
	}

	@Override
	public void onSuccess(HttpResponse response, AdvertiserDecisionNetTask.Request params, AdvertiserDecisionNetTask.Result result) {
		// Reports "none" when the result or its status is missing; otherwise it reports the
		// status's result value.
		debugNotification(params, "decision status " + (result == null || result.status == null ? "none" : result.status.result));
	}

	@Override
	public void onError(HttpResponse response, AdvertiserDecisionNetTask.Request params) {
		debugNotification(params, "decision HTTP " + response.getStatusLine().getStatusCode());
	}

	@Override
	public void onException(NetworkTask.Exception exception, AdvertiserDecisionNetTask.Request params) {
		debugNotification(params, "decision failed: " + exception.getMessage());
	}

	private void debugNotification(AdvertiserDecisionNetTask.Request params, String message) {
		Log.d(TAG, message);
		if (Constants_BuildGenerated.DEBUG_NOTIFS) {
			try {
				// A ClassNotFoundException from posting is logged, not thrown.
				UiUtil.sendNotification(params.context, notificationId, "M2M", message);
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "ClassNotFoundException", e);
			}
		}
	}
}

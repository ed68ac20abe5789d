package com.nornedex.marsh.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornedex.marsh.messaging.NotificationRouter;

/**
 * Receives the push messages delivered to the app and hands each to NotificationRouter, which
 * shows it as a notification. Notices of the push service itself (deleted or unsent messages)
 * carry a message type of their own and are not shown.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra("message_type");
		if (intent.getExtras() != null && (type == null || type.equals("gcm"))) {
			NotificationRouter.setContext(context.getApplicationContext());
			NotificationRouter.routePushNotification(intent.getExtras());
		}
	}
}

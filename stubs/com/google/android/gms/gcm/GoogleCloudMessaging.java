// Stand-in for Google Cloud Messaging on the device (com.google.android.gms.gcm): registering gives the app a new registration id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		return context.getPackageName() + ":" + UUID.randomUUID();
	}
}

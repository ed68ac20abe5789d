package com.nornedex.marsh.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nornedex.marsh.utils.Constants;

import java.io.IOException;

/**
 * Registers the device for push messages with the app's sender id. The registration id is kept
 * per version of the app, since an update may invalidate it; registering runs in the background.
 */
public class GcmManager {

	private static final String TAG = GcmManager.class.getSimpleName();
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "app_version";

	private final Context mContext;

	public GcmManager(Activity activity) {
		mContext = activity.getApplicationContext();
	}

	public void registerIfNeeded() {
		SharedPreferences prefs = prefs();
		if (prefs.getString(PROPERTY_REG_ID, "").isEmpty() || prefs.getInt(PROPERTY_APP_VERSION, -1) != appVersion()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String regId = GoogleCloudMessaging.getInstance(mContext).register(Constants.GCM_SENDER_ID);
						prefs().edit().putString(PROPERTY_REG_ID, regId).putInt(PROPERTY_APP_VERSION, appVersion()).apply();
					} catch (IOException e) {
						// Tried again on the next start of the home screen.
						Log.i(TAG, "Push registration failed: " + e.getMessage());
					}
				}
			}).start();
		}
	}

	private int appVersion() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}
}

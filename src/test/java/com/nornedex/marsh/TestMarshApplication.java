package com.nornedex.marsh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;

import nornedex.android.sdk.common.TQLifecycleListener;

/** The app under Robolectric, with the host's part: the marketing SDK's service answers the bind, and the device id may be read. */
public class TestMarshApplication extends MarshApplication {

	@Override
	public void onCreate() {
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, TQLifecycleListener.class),
				new TQLifecycleListener().onBind(null));
		shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		super.onCreate();
	}
}

// Stand-in for the marketing SDK's lifecycle service (nornedex.android.sdk.common.TQLifecycleListener): tracks the app's screens and sessions.
package nornedex.android.sdk.common;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQAnalytics;

public class TQLifecycleListener extends Service implements Application.ActivityLifecycleCallbacks {

	public class LocalBinder extends Binder {
		public Application.ActivityLifecycleCallbacks getInstance() {
			return TQLifecycleListener.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private int started;
	private long sessionStart;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (started++ == 0) {
			sessionStart = System.currentTimeMillis();
			TQAnalytics.shared().recordEvent("Session Start", null, 1);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		TQ.shared().setActivity(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (started > 0 && --started == 0) {
			int seconds = (int) ((System.currentTimeMillis() - sessionStart) / 1000);
			TQAnalytics.shared().recordEvent("Session End", null, seconds);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}

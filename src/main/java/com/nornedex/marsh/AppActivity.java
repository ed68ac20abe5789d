package com.nornedex.marsh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens. It adds nothing to the window, so subclasses may still request
 * window features after super.onCreate.
 */
public class AppActivity extends FragmentActivity {

	/**
	 * True when the device has a connected network.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

}

/*
 * Shows the welcome screen, logs one page view to TQAnalytics and one screen hit to the
 * application's Tracker on creation, and moves on to the store locator when the locate-store
 * button is tapped. Back is swallowed, so that button is the only way forward.
 */
package com.nornedex.marsh.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nornedex.marsh.AppActivity;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.storelocator.StoreLocatorActivity;

import java.util.HashMap;
import java.util.Map;

import nornedex.android.sdk.TQAnalytics;

public class WelcomeActivity extends AppActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		Map<String, String> seg = new HashMap<String, String>();
		seg.put("Page name", "Welcome Screen");
		TQAnalytics.shared().recordEvent("Page Views", seg, 1);
		Tracker t = ((MarshApplication) getApplication()).getTracker();
		t.setScreenName("Welcome Screen");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onBackPressed() {
		// prevent back button to continue :)
	}

	public void onLocateStoreClick(View v) {
		Intent i = new Intent(this, StoreLocatorActivity.class);
		// flowType is static state that StoreLocatorActivity reads, so it is set before starting;
		// finish() takes this screen off the back stack.
		StoreLocatorActivity.flowType = StoreLocatorActivity.FlowType.WELCOME;
		startActivity(i);
		finish();
	}

}

package com.nornedex.marsh.welcome;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nornedex.marsh.AppActivity;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.model.Store;

import java.util.HashMap;
import java.util.Map;

import nornedex.android.sdk.TQAnalytics;

/**
 * Confirmation screen shown after a store is picked; it reads the store from a static field.
 */
public class WelcomeCompletedActivity extends AppActivity {
	
	/**
	 * Must be assigned before this activity starts; onCreate reads it right away. In a restarted
	 * process it is empty, and the default store that onCreate saved stands for it.
	 */
	public static Store storeSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_completed);
		if (storeSelected == null) {
			storeSelected = Store.defaultStore(this);
		}
		
		// The store is saved as the default before the UI is filled, so it persists even if the
		// user never taps continue.
		storeSelected.saveAsDefault(this);
		
		Map<String, String> seg = new HashMap<String, String>();
		seg.put("Page name", "Store Selected Screen");
		TQAnalytics.shared().recordEvent("Page Views", seg, 1);
		Tracker t = ((MarshApplication) getApplication()).getTracker();
		t.setScreenName("Store Selected Screen");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		((TextView)findViewById(R.id.store_name)).setText(storeSelected.getStore());
		((TextView)findViewById(R.id.store_address)).setText(storeSelected.getAddress());
		((TextView)findViewById(R.id.store_address2)).setText(String.format("%s, %s", storeSelected.getCity(), storeSelected.getState()));
	}

	/**
	 * Back is ignored; onContinueClick is the only way out.
	 */
	@Override
	public void onBackPressed() {
		// prevent back button to continue :)
	}
	
	public void onContinueClick(View v) {
		finish();
	}
}

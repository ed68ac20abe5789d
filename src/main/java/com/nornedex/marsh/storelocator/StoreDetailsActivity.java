/*
 * Shows one store's details: the header and address lines, hours, a map pin, a call button, the
 * available services and a favorite flag. The store comes from the static field, either set by the
 * caller or restored from the saved JSON, and every part of onCreate reads it. From here the user
 * can open the larger map, call the store, or make it the default store.
 */
package com.nornedex.marsh.storelocator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nornedex.marsh.AppActivity;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.model.Store;

import java.util.HashMap;
import java.util.Map;

import nornedex.android.sdk.TQAnalytics;

public class StoreDetailsActivity extends AppActivity {

	/**
	 * Must be set by the caller before this activity starts, since onCreate reads it right away.
	 * StoreMapActivity receives its store the same way. A screen the system recreates takes it
	 * from its saved state, as the field is empty in a restarted process.
	 */
	public static Store store;

	GoogleMap mMap;
	StoreDetailsServices mServices;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_details);
		// Restoring happens before any other use, so after recreation the header, map and text
		// below read the saved store.
		if (savedInstanceState != null) {
			store = Store.fromJson(savedInstanceState.getString("store"));
		}
		
		Map<String, String> seg = new HashMap<String, String>();
		seg.put("Page name", "Store Locator - Details Screen");		
		TQAnalytics.shared().recordEvent("Page Views", seg, 1);

		// Set Google Analytics
		MarshApplication application = (MarshApplication) getApplication();
		Tracker t = application.getTracker();
		t.setScreenName("Store Locator - Details Screen");		
		t.send(new HitBuilders.AppViewBuilder().build());
		
		((TextView)findViewById(R.id.txt_header)).setText(store.getAddress());

		// The map fragment is looked up in the layout just set, so setContentView must come first.
		mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		mMap.getUiSettings().setZoomControlsEnabled(false);

		/*
		 * Adds marker on google maps
		 */
		LatLng latLng = new LatLng(store.getLatitude(), store.getLongitude());
		mMap.addMarker(new MarkerOptions()
		.position(latLng)
		.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin)));
		// Centers on the pin at zoom 15 without animation.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
		// Built after setContentView because its constructor looks up the services container in
		// this activity's layout.
		mServices = new StoreDetailsServices(this);
		
		((TextView) findViewById(R.id.txt_name)).setText(store.getStore());
		((TextView) findViewById(R.id.txt_address)).setText(store.getAddress());
		((TextView) findViewById(R.id.txt_address2)).setText(String.format("%s, %s", store.getCity(),store.getState()));
		((TextView) findViewById(R.id.txt_hours)).setText(store.getHours());
		((TextView) findViewById(R.id.txt_hours)).setText(store.getHours());
		
		// Hide call button in case of no phone on store or phone == "false"
		if(store.getPhone().equals("") || store.getPhone().equals("false")) {
			((Button)findViewById(R.id.btn_call)).setVisibility(View.GONE);
		} else {
			((Button)findViewById(R.id.btn_call)).setText(store.getPhone());
		}
				
		// Each service name lights up its matching row; a name with no match leaves every row
		// unchanged.
		for(String service: store.getServices()) {
			mServices.activateService(service, this);
		}
		
		/*
		 * Make Favorite Flag Visible depending on store ID
		 */
		if(store.getStoreId().equals(Store.defaultStore(this).getStoreId())) {
			((Button)findViewById(R.id.btn_your_favorite)).setVisibility(View.VISIBLE);
		}
			
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Serialized as JSON under the key that onCreate reads back.
		outState.putString("store", store.toJson());
	}

	public void onStoreMapClick(View v) {
		Intent i = new Intent(this, StoreMapActivity.class);
		// Set before startActivity, so the map screen finds the store when its onCreate runs.
		StoreMapActivity.store = store;
		startActivity(i);
	}
	
    public void onCallClick(final View v) {
    	Intent intent = new Intent(Intent.ACTION_CALL);
		// Dials getPhoneNumber, not the getPhone text shown on the button. ACTION_CALL places the
		// call directly instead of opening the dialer.
		intent.setData(Uri.parse("tel:" + store.getPhoneNumber()));
		startActivity(intent);
    }
    
    public void onFavoriteClick(final View v) {
    	// Saving the store as default is what later makes onCreate show this flag, by comparing
    	// store IDs.
    	store.saveAsDefault(this);
    	((Button)findViewById(R.id.btn_your_favorite)).setVisibility(View.VISIBLE);
    }


}

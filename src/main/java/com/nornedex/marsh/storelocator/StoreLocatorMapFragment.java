/*
 * Shows the stores on a Google map inside the store locator screen and turns a tap on a marker's
 * info window into the next step of the current flow. The activity pushes store lists in through
 * updateStores, which redraws the markers and frames the camera on the UI thread.
 * onActivityCreated sets the map up and then tells the listener the fragment is ready, so the
 * listener must be set before then. The marker snippet text is the key that links a tapped marker
 * back to its store.
 */
package com.nornedex.marsh.storelocator;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nornedex.marsh.R;
import com.nornedex.marsh.model.Store;
import com.nornedex.marsh.welcome.WelcomeCompletedActivity;

import java.util.List;

/**
 * Map Fragment for the stores.
 * 
 */
public class StoreLocatorMapFragment extends Fragment {

	/**
	 * State of the fragment
	 */
	Bundle fragmentState;
	
	/**
	 * Activity to which the fragment belongs
	 */
	protected StoreLocatorActivity mActivity;

	/**
	 * Google Map object created from the API
	 */
	GoogleMap mMap;
	
	/**
	 * List of stores.
	 */
	List<Store> mStores;
	
	/**
	 * Listener for the fragment.
	 */
	StoreLocatorActivity.StoreLocatorFragmentListener storeLocatorFragmentListener;
	
	/**
	 * Store locator activity
	 */
	StoreLocatorActivity storeActivity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any activity other
		// than StoreLocatorActivity.
		mActivity = (StoreLocatorActivity)activity;
	}
	
	/**
	 * Sets a custom listener for this fragment.
	 * @param storeLocatorFragmentListener
	 */
	public void setStoreLocatorFragmentListener(StoreLocatorActivity.StoreLocatorFragmentListener storeLocatorFragmentListener) {
		this.storeLocatorFragmentListener = storeLocatorFragmentListener;
	}
	
	/**
	 * Updates the list of stores with new stores. The update is run on the main UI thread.
	 * @param stores List of stores to update the list.
	 */
	public void updateStores(final List<Store> stores) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty list returns early and leaves the previous markers and mStores in
				// place, which also keeps builder.build() from running with no points.
				if(stores.size() == 0) {return;}
				mStores = stores;
				// Without a map, the stores are only kept in mStores for the click handler and no
				// markers are drawn.
				if(mMap != null) {
					mMap.clear();
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					for (Store store : stores) {
						LatLng latLng = new LatLng(store.getLatitude(), store.getLongitude());
						builder.include(latLng);
						// The snippet format here must match the one in the info window click
						// handler exactly, because that is how a marker is mapped back to its
						// store.
						mMap.addMarker(new MarkerOptions().position(latLng)
								.title(store.getStore())
								.snippet(String.format("%s - %s, %s",store.getAddress(), store.getCity(), store.getState()))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin)));
					}
					
					// For a search by position, the user's location is added to the bounds so the
					// camera shows the user together with the stores; storeActivity is set in
					// onActivityCreated.
					if(storeActivity.mSearchStoreType == Store.SearchStoreType.LAT_LNG) {
						LatLng latLng = storeActivity.getUserLocation();
						builder.include(latLng);
					}
					
					LatLngBounds bounds = builder.build();
					int padding = 15;
					
					try {
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
						mMap.moveCamera(cu);
					} catch(IllegalStateException e) {
						// map not laid out yet: use an explicit size
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 500, 500, padding);
						mMap.moveCamera(cu);
					}
					
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.store_locator_map_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    storeActivity = (StoreLocatorActivity) getActivity();
	    
	    if(mMap == null) {
	    	mMap = ((MapFragment)getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	    	mMap.getUiSettings().setZoomControlsEnabled(false);
	    	mMap.setMyLocationEnabled(true);
	    	
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// When two stores produce identical snippet text, the earlier one in the list
					// is chosen.
					for (Store store: mStores) {
						if(String.format("%s - %s, %s",store.getAddress(), store.getCity(), store.getState()).equals(marker.getSnippet())) {
							// In WELCOME and CHANGE_STORE this screen is closed after the choice,
							// while DETAILS keeps it open; any other flow type does nothing, but
							// the loop still stops at the match.
							if(StoreLocatorActivity.flowType == StoreLocatorActivity.FlowType.WELCOME) {
								Intent i = new Intent(getActivity(), WelcomeCompletedActivity.class);
								WelcomeCompletedActivity.storeSelected = store;
								startActivity(i);
								getActivity().finish();
							} else if(StoreLocatorActivity.flowType == StoreLocatorActivity.FlowType.DETAILS) {
								Intent i = new Intent(getActivity(), StoreDetailsActivity.class);
								StoreDetailsActivity.store = store;
								startActivity(i);
							} else if(StoreLocatorActivity.flowType == StoreLocatorActivity.FlowType.CHANGE_STORE) { 
								store.saveAsDefault(getActivity());
								getActivity().finish();
							} 
							break;
						}
					}
				}
			});
	    
	    }

	    
	    // The listener is called on every onActivityCreated, even when the map already existed.
	    storeLocatorFragmentListener.onFragmentLoaded();
	}

}

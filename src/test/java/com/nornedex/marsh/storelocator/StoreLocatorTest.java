/*
 * Tests the store list with a shadowed geocoder and the device placed in Fishers. Before each test
 * the locator opens in the DETAILS flow and waits until its list has stores. shown() joins the
 * displayed names in list order, so one assertion checks both which stores appear and their order.
 * Service filters go through FilterStoreActivity, and its result is fed back with receiveResult.
 * Searches type into the box and release Enter.
 */
package com.nornedex.marsh.storelocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornedex.marsh.R;
import com.nornedex.marsh.Screens;
import com.nornedex.marsh.model.Store;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.MuncieGeocoder.class)
public class StoreLocatorTest {
	private StoreLocatorActivity locator;
	private ListView list;

	@Before
	public void openNearby() throws Exception {
		// The device position and the static flow type are both set before the activity is built,
		// so the test only has to wait for the list.
		Screens.deviceInFishers(RuntimeEnvironment.getApplication());
		StoreLocatorActivity.flowType = StoreLocatorActivity.FlowType.DETAILS;
		locator = Robolectric.buildActivity(StoreLocatorActivity.class).setup().get();
		list = locator.findViewById(R.id.store_list);
		Screens.until("nearby stores", () -> list.getCount() > 0);
	}

	/**
	 * Returns the names in list order joined by ", ". With three stores this gives "A, B, C".
	 */
	private String shown() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((Store) list.getItemAtPosition(i)).getStore());
		}
		return String.join(", ", names);
	}

	private void search(String text) throws Exception {
		AutoCompleteTextView box = locator.findViewById(R.id.store_search_view);
		// The view argument is passed as null, and search mode is opened before the text is set.
		locator.onSearchClick(null);
		box.setText(text);
		// Releasing Enter submits the search.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void storesComeNearestFirstNarrowedBySearchAndServices() throws Exception {
		// Nearest first from the device's position in Fishers.
		assertEquals("Fishers Market, Downtown Indianapolis, Greenwood Crossing, Muncie Northwest", shown());

		// Only stores with every ticked service stay.
		locator.onFilterClick(null);
		// This intent is kept so that receiveResult can match the result to the request it
		// answers.
		Intent toFilter = shadowOf(locator).getNextStartedActivity();
		FilterStoreActivity filter = Robolectric.buildActivity(FilterStoreActivity.class, toFilter).setup().get();
		ListView options = filter.findViewById(R.id.list_view);
		// Ticks the option at position 5, with a null view and id 5.
		options.performItemClick(null, 5, 5);
		filter.onOkClick(null);
		// The filter screen's result code and data are delivered back to the locator as the answer
		// to its request.
		shadowOf(locator).receiveResult(toFilter, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		Screens.until("pharmacies", () -> list.getCount() == 3);
		// Downtown Indianapolis drops out, and the remaining stores keep their order.
		assertEquals("Fishers Market, Greenwood Crossing, Muncie Northwest", shown());

		// A name suggests from the stand-in's stores; an address searches around it.
		AutoCompleteTextView box = locator.findViewById(R.id.store_search_view);
		// Setting text on the box fills its suggestion adapter later, so the test waits for
		// exactly one entry.
		box.setText("green");
		Screens.until("suggestion", () -> box.getAdapter().getCount() == 1);
		assertEquals("Greenwood Crossing", box.getAdapter().getItem(0));
		search("Muncie");
		// The wait needs Muncie Northwest first, because results are ordered around the searched
		// place.
		Screens.until("near Muncie", () -> list.getCount() > 0 && "Muncie Northwest".equals(((Store) list.getItemAtPosition(0)).getStore()));
		assertEquals("Stores near Muncie", ((TextView) locator.findViewById(R.id.txt_nearby)).getText().toString());
		assertEquals(View.GONE, locator.findViewById(R.id.no_stores).getVisibility());
	}

	@Test
	public void noStoreFoundUnknownPlaceAndOfflineShowTheMessage() throws Exception {
		// The geocoder knows no place by this name.
		search("Nowhere");
		Screens.until("unknown place", () -> locator.findViewById(R.id.no_stores).getVisibility() == View.VISIBLE);

		// Liquor and a pharmacy together: no store has both.
		Intent filtered = new Intent().putExtra(FilterStoreActivity.EXTRA_SELECTED_NAMES, new String[] { "Liquor", "Pharmacy" });
		// The empty search clears the unknown place before the filter applies.
		search("");
		locator.onFilterClick(null);
		shadowOf(locator).receiveResult(shadowOf(locator).getNextStartedActivity(), FilterStoreActivity.RESULT_SELECTED_INDEXES, filtered);
		Screens.until("no store dialog", () -> ShadowDialog.getLatestDialog() != null);
		assertEquals(View.VISIBLE, locator.findViewById(R.id.no_stores).getVisibility());

		// Removing the active network makes the device look offline before the map toggle and the
		// next search.
		shadowOf((ConnectivityManager) locator.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		locator.onMapClick(null);
		search("");
		assertEquals(View.VISIBLE, locator.findViewById(R.id.no_stores).getVisibility());
	}

	@Test
	public void aTapOpensTheStoresDetailsInTheDetailsFlow() throws Exception {
		list.performItemClick(null, 1, 1);
		assertEquals(StoreDetailsActivity.class.getName(), shadowOf(locator).getNextStartedActivity().getComponent().getClassName());
		// The details screen receives the tapped Store object itself through its static field.
		assertSame(list.getItemAtPosition(1), StoreDetailsActivity.store);
	}
}

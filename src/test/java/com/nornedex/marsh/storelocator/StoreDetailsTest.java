/*
 * Checks the store details and in-store map screens, which receive their store and items through
 * static fields set before each activity is built. The @Before step asks Store.getStores for
 * stores around a fixed point and takes the answer from Replies. It then saves the second store as
 * the default, so every test starts with a known favourite. The tests read views, follow started
 * intents, and rebuild screens from a saved Bundle after clearing the static field, which checks
 * that state survives a new process.
 */
package com.nornedex.marsh.storelocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.nornedex.marsh.R;
import com.nornedex.marsh.Replies;
import com.nornedex.marsh.Screens;
import com.nornedex.marsh.model.Aisle411MapItem;
import com.nornedex.marsh.model.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreDetailsTest {
	/**
	 * Kept in the order getStores returned, because the tests use indexes 0, 1 and 2.
	 */
	private List<Store> nearby;

	/** The stores near Fishers, as the locator gets them; the second is the default store. */
	@Before
	@SuppressWarnings("unchecked")
	public void storesNearby() throws Exception {
		// Replies carries whatever the listener is told to the test thread, where next() returns
		// it. That is why the later cast is unchecked.
		final Replies replies = new Replies();
		// Searches by position around the point, with an empty list of required services.
		Store.getStores(Store.SearchStoreType.LAT_LNG, new LatLng(39.95, -85.96), new ArrayList<String>(), new Store.StoresListener() {
			public void onSuccess(List<Store> stores) {
				replies.tell(stores);
			}

			public void onFailure(Throwable error) {
				replies.tell(error);
			}
		});
		// If the listener reported a failure, this cast throws ClassCastException and setup fails.
		nearby = (List<Store>) replies.next();
		// Store 1 is the default, so store 0 starts without the favourite button showing.
		nearby.get(1).saveAsDefault(RuntimeEnvironment.getApplication());
	}

	@Test
	public void detailsShowTheStoreCallItAndMakeItTheFavourite() throws Exception {
		StoreDetailsActivity.store = nearby.get(0);
		StoreDetailsActivity details = Robolectric.buildActivity(StoreDetailsActivity.class).setup().get();
		assertEquals("Fishers Market", ((TextView) details.findViewById(R.id.txt_name)).getText().toString());
		assertEquals("6am - 11pm daily", ((TextView) details.findViewById(R.id.txt_hours)).getText().toString());
		assertEquals(View.VISIBLE, details.findViewById(R.id.service_icon_pharmacy).getVisibility());
		// INVISIBLE, unlike GONE, keeps the liquor icon's space in the row of services.
		assertEquals(View.INVISIBLE, details.findViewById(R.id.service_icon_liquor).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.btn_your_favorite).getVisibility());

		details.findViewById(R.id.btn_call).performClick();
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent carries the store's number as a tel: URI.
		assertEquals("tel:3175550142", call.getDataString());

		Screens.click(details, "Make this my store");
		assertEquals(View.VISIBLE, details.findViewById(R.id.btn_your_favorite).getVisibility());
		// 1021 is the id of store 0, which has just been made the favourite.
		assertEquals("1021", Store.defaultStore(details).getStoreId());

		// The system recreates the screen in a new process: the store comes from its saved state.
		Bundle saved = new Bundle();
		// A separate screen is built while the static field still holds store 0, and its state is
		// saved into the bundle.
		Robolectric.buildActivity(StoreDetailsActivity.class).setup().saveInstanceState(saved);
		// Clearing the static field means the rebuilt screen can only find the store in the saved
		// bundle.
		StoreDetailsActivity.store = null;
		details = Robolectric.buildActivity(StoreDetailsActivity.class).setup(saved).get();
		assertEquals("Fishers Market", ((TextView) details.findViewById(R.id.txt_name)).getText().toString());

		// A store without a phone has no call button.
		StoreDetailsActivity.store = nearby.get(2);
		// Store 2 has no phone number.
		details = Robolectric.buildActivity(StoreDetailsActivity.class).setup().get();
		assertEquals(View.GONE, details.findViewById(R.id.btn_call).getVisibility());
		Screens.click(details, "Store map");
		assertEquals(StoreMapActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		// assertSame checks that the map receives the same Store object through its static field.
		assertSame(nearby.get(2), StoreMapActivity.store);
	}

	@Test
	public void inStoreMapShowsTheStoreAloneOrWithItsItem() throws Exception {
		StoreMapActivity.aisleMapItems = null; // as the map's own pause leaves it after another screen's items
		// With no items, the header shows the screen title instead of a product name.
		StoreMapActivity.store = nearby.get(0);
		StoreMapActivity plain = Robolectric.buildActivity(StoreMapActivity.class).setup().get();
		assertEquals("Store Map", ((TextView) plain.findViewById(R.id.txt_header)).getText().toString());
		// The progress bar disappearing is the sign that the map has finished loading.
		Screens.until("store map", () -> plain.findViewById(R.id.progress_bar).getVisibility() == View.GONE);

		Aisle411MapItem milk = new Aisle411MapItem();
		milk.setProductName("Milk");
		milk.setAisle("12");
		milk.setSectionName("Dairy");
		milk.setMapLocationId(40);
		milk.setLocationId(211);
		// These ids place the item on the map. The product name and aisle are what the header and
		// aisle views show.
		milk.setSublocationId(0);
		// The items go in a mutable ArrayList, not the fixed-size list that Arrays.asList returns.
		StoreMapActivity.aisleMapItems = new ArrayList<Aisle411MapItem>(Arrays.asList(milk));
		StoreMapActivity withItem = Robolectric.buildActivity(StoreMapActivity.class).setup().get();
		assertEquals("Milk", ((TextView) withItem.findViewById(R.id.txt_header)).getText().toString());
		assertEquals("12", ((TextView) withItem.findViewById(R.id.txt_aisle)).getText().toString());
		Screens.until("store map with the item", () -> withItem.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		// No toast means the map loaded with the item without showing a message.
		assertNull(ShadowToast.getTextOfLatestToast());

		// Rotated, then recreated in a new process: the item and the store stay.
		ActivityController<StoreMapActivity> turned = Robolectric.buildActivity(StoreMapActivity.class).setup().recreate();
		assertEquals("Milk", ((TextView) turned.get().findViewById(R.id.txt_header)).getText().toString());
		Bundle saved = new Bundle();
		// The state is saved after the pause, in the order the framework uses before a process is
		// killed.
		turned.pause().saveInstanceState(saved);
		// Only the store is cleared here. The item list stays in its static field, and the store
		// must come back from the bundle.
		StoreMapActivity.store = null;
		StoreMapActivity restored = Robolectric.buildActivity(StoreMapActivity.class).setup(saved).get();
		assertEquals("Milk", ((TextView) restored.findViewById(R.id.txt_header)).getText().toString());
		Screens.until("restored map", () -> restored.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}

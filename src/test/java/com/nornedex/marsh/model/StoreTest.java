/*
 * Tests the store lookups: stores near a fixed point filtered by service, store names by fragment,
 * the default store kept in shared preferences, and a store's map bundle. Each asynchronous call
 * puts its success value or its Throwable into one Replies queue, and the test reads these in call
 * order. The test methods share this queue and the application context.
 */
package com.nornedex.marsh.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.aisle411.mapsdk.map.MapBundle;
import com.aisle411.mapsdk.map.MapBundleParser;
import com.aisle411.mapsdk.map.MapUtils;
import com.google.android.gms.maps.model.LatLng;
import com.nornedex.marsh.Replies;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreTest {

	/**
	 * The same Robolectric application context is used for preferences, for the map cache
	 * directory and for each Store call.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Replies replies = new Replies();

	/**
	 * Searches around one fixed point and blocks until the answer arrives. A failure reply makes
	 * the cast throw ClassCastException, so a failed search shows up as a test error.
	 */
	private List<Store> stores(List<String> services) throws Exception {
		Store.getStores(Store.SearchStoreType.LAT_LNG, new LatLng(39.7684, -86.1581), services, new Store.StoresListener() {
			public void onSuccess(List<Store> stores) {
				replies.tell(stores);
			}

			public void onFailure(Throwable error) {
				replies.tell(error);
			}
		});
		return (List<Store>) replies.next();
	}

	@Test
	public void storesNearAPointWithTheAskedServicesNearestFirst() throws Exception {
		List<String> found = new ArrayList<String>();
		for (Store s : stores(Arrays.asList("Pharmacy"))) {
			// Store id and distance together, so the assertion checks both which stores are
			// returned and their nearest-first order (9.9 < 16.5 < 50.7).
			found.add(s.getStoreId() + " " + s.getDistance());
			assertTrue(s.getServices().contains("Pharmacy"));
		}
		assertEquals("[1107 9.9, 1021 16.5, 2210 50.7]", found.toString());
		// With no services asked for, no store is filtered out, so four are returned instead of
		// the three with a pharmacy.
		assertEquals(4, stores(new ArrayList<String>()).size());

		// The fragment "fish" is matched without regard to case, so "Fishers Market" is found.
		Store.getNames("fish", new Store.StoreNamesListener() {
			public void onSuccess(List<String> names) {
				replies.tell(names);
			}

			public void onFailure(Throwable error) {
				replies.tell(error);
			}
		});
		assertEquals(Arrays.asList("Fishers Market"), replies.next());
	}

	@Test
	public void theChosenStoreIsKeptAndAChangeOfItIsMarked() throws Exception {
		// Before anything is saved there is no default store.
		assertNull(Store.defaultStore(ctx));
		List<Store> near = stores(new ArrayList<String>());
		near.get(0).saveAsDefault(ctx);
		assertEquals("1044 Downtown Indianapolis 320 N Meridian St Indianapolis IN", text(Store.defaultStore(ctx)));
		// The first save does not count as a change, so the flag stays false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("default_store_changed", false));
		// Saving a different store as default sets the "default_store_changed" flag.
		near.get(1).saveAsDefault(ctx);
		assertEquals(near.get(1).getStoreId(), Store.defaultStore(ctx).getStoreId());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("default_store_changed", false));
	}

	/**
	 * Id, name, address, city and state joined with spaces, so one assertion checks everything
	 * saved.
	 */
	private static String text(Store s) {
		return s.getStoreId() + " " + s.getStore() + " " + s.getAddress() + " " + s.getCity() + " " + s.getState();
	}

	@Test
	public void aStoresMapBundleArrivesAsAFileOrAsAFailure() throws Exception {
		Store.StoreMapListener listener = new Store.StoreMapListener() {
			public void onSuccess(File storeMap) {
				replies.tell(storeMap);
			}

			public void onFailure(Throwable error) {
				replies.tell(error);
			}
		};
		// For store "1021" the reply is a File. It is decompressed into the cache directory and
		// parsed as a map bundle.
		Store.getStoreMap(ctx, "1021", listener);
		MapBundleParser parser = new MapBundleParser((File) replies.next(), ctx.getCacheDir());
		parser.decompress();
		MapBundle bundle = parser.parse();
		assertEquals(4, MapUtils.getPointsFromBundle(bundle, 40, 211, 3).size());
		// Store "2210" has no map, so the same listener receives a Throwable.
		Store.getStoreMap(ctx, "2210", listener);
		assertTrue(replies.next() instanceof Throwable);
	}
}

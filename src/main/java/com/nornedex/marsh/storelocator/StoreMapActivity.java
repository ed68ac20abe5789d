/*
 * Shows one store's indoor aisle411 map, with pins for the products the caller passes in. Callers
 * set the static store and aisleMapItems before starting it. onCreate copies the items into the
 * instance or restores both values from saved state, then picks the header, the analytics page
 * name and the info panel from the item count. The map file is fetched through Store.getStoreMap,
 * and startLoader unpacks and parses it on a background thread and builds the product pins from
 * the parsed bundle. onMapBundleLoaded then puts those pins on the map view on the UI thread.
 */
package com.nornedex.marsh.storelocator;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aisle411.mapsdk.map.MapBundle;
import com.aisle411.mapsdk.map.MapBundleParser;
import com.aisle411.mapsdk.map.MapUtils;
import com.aisle411.mapsdk.map.MapView;
import com.aisle411.mapsdk.shopping.Product;
import com.aisle411.mapsdk.shopping.ProductSetOverlay;
import com.aisle411.mapsdk.shopping.ProductType;
import com.aisle411.mapsdk.shopping.Section;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nornedex.marsh.AppActivity;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.model.Aisle411MapItem;
import com.nornedex.marsh.model.Store;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nornedex.android.sdk.TQAnalytics;

public class StoreMapActivity extends AppActivity {

	/**
	 * Product pins built in the background by getShoppingList and handed to the overlay in
	 * onMapBundleLoaded.
	 */
	private Set<Product> mProductSet;
	/**
	 * Parsed map bundle; it must be set before getSection runs, since section points are read from
	 * it.
	 */
	private MapBundle bundle;
	private MapView mapView;
	/**
	 * Downloaded store map archive, set in onSuccess just before startLoader reads it.
	 */
	private File mFile;
	
	public static List<Aisle411MapItem> aisleMapItems;
	/**
	 * Must be non-null by the end of onCreate, either set by the caller or restored from saved
	 * state, because its name and address are always shown.
	 */
	public static Store store;
	/** This screen's items, taken from aisleMapItems (or the saved state) in onCreate. */
	private List<Aisle411MapItem> items;
	ProductSetOverlay productSetOverlay;

	ProgressBar mProgressBar;

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so that a later opening without items shows the plain store map. This screen
		// keeps its own items.
		aisleMapItems = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null items list is saved as null and restored as null, so the screen reopens as the
		// plain store map.
		outState.putSerializable("items", (Serializable) items);
		// Saved as JSON and rebuilt with Store.fromJson in onCreate.
		outState.putString("store", store.toJson());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_map);

		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// A recreated screen takes its items and store from its saved state: the pause cleared
		// aisleMapItems, and a restarted process has neither field.
		items = aisleMapItems;
		if (savedInstanceState != null) {
			items = (List<Aisle411MapItem>) savedInstanceState.getSerializable("items");
			store = Store.fromJson(savedInstanceState.getString("store"));
		}

		// With no items the screen shows the plain store map. With exactly one item it fills in
		// the aisle, section and product fields. Any other count, including an empty list, is
		// shown as all items with the single-product panel hidden.
		if (items != null) {
			if(items.size() == 1) {
				Map<String,String> seg_product = new HashMap<String,String>();
				seg_product.put("Page name","Store Map - Map Product Screen");
				TQAnalytics.shared().recordEvent("Page Views",seg_product,1);
				
				Tracker t = ((MarshApplication)getApplication()).getTracker();
				t.setScreenName("Store Map - Map Product Screen");
				t.send(new HitBuilders.AppViewBuilder().build());	
				
				
				TextView txtAisle = (TextView) findViewById(R.id.txt_aisle);
				txtAisle.setText(items.get(0).getAisle());
	
				TextView txtSection = (TextView) findViewById(R.id.txt_section);
				txtSection.setText(items.get(0).getSectionName());
	
				TextView txtProduct = (TextView) findViewById(R.id.txt_header);
				txtProduct.setText(items.get(0).getProductName());
			} else {
				Map<String,String> seg_all_products = new HashMap<String,String>();
				seg_all_products.put("Page name","Store Map - Map All Products Screen");
				TQAnalytics.shared().recordEvent("Page Views",seg_all_products,1);
				
				Tracker t = ((MarshApplication)getApplication()).getTracker();
				t.setScreenName("Store Map - Map All Products Screen");
				t.send(new HitBuilders.AppViewBuilder().build());
				
				TextView txtProduct = (TextView) findViewById(R.id.txt_header);
				txtProduct.setText("Store All Items");
		
				LinearLayout ll = (LinearLayout) findViewById(R.id.info_container_single_product);
				// INVISIBLE rather than GONE keeps the panel's space in the layout.
				ll.setVisibility(View.INVISIBLE);
			}

		} else {
			Map<String,String> seg_store_map = new HashMap<String,String>();
			seg_store_map.put("Page name","Store Locator - Store Map Screen");
			TQAnalytics.shared().recordEvent("Page Views",seg_store_map,1);
			
			Tracker t = ((MarshApplication)getApplication()).getTracker();
			t.setScreenName("Store Locator - Store Map Screen");
			t.send(new HitBuilders.AppViewBuilder().build());
			
			TextView txtProduct = (TextView) findViewById(R.id.txt_header);
			txtProduct.setText("Store Map");

			LinearLayout ll = (LinearLayout) findViewById(R.id.info_container_single_product);
			ll.setVisibility(View.INVISIBLE);
		}

		TextView txtStore = (TextView) findViewById(R.id.txt_name);
		txtStore.setText(store.getStore());

		TextView txtAddress = (TextView) findViewById(R.id.txt_address);
		txtAddress.setText(store.getAddress());

		TextView txtAddress2 = (TextView) findViewById(R.id.txt_address2);
		txtAddress2.setText(String.format("%s, %s", store.getCity(),
				store.getState()));

		mapView = new MapView(this);

		LinearLayout container = (LinearLayout) findViewById(R.id.map_container);
		container.addView(mapView);
		container.setBackgroundColor(Color.WHITE);

		// Both callbacks move to the UI thread with runOnUiThread before they set mFile or change
		// the progress bar.
		Store.getStoreMap(this, store.getStoreId(), new Store.StoreMapListener() {

			@Override
			public void onSuccess(final File storeMap) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mFile = storeMap;
						startLoader();
					}
				});
				
			}

			@Override
			public void onFailure(Throwable error) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// A failed download only hides the spinner, while a failed parse in
						// startLoader also shows a toast.
						mProgressBar.setVisibility(View.GONE);
					}
				});
				
			}

		});

	}

	private void onMapBundleLoaded() {
		// Runs on the UI thread from onPostExecute, after bundle and mProductSet have been filled.
		mapView.setBundle(bundle);
		mapView.getMapContoller().setCompassEnabled(false);
		mProgressBar.setVisibility(View.GONE);

		productSetOverlay = new ProductSetOverlay() {
		};

		productSetOverlay.setDrawable(getResources().getDrawable(
				R.drawable.product_pin));
		productSetOverlay.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.callout_back));
		productSetOverlay.setClickable(true);

		mapView.addOverlay(productSetOverlay);
		productSetOverlay.setProducts(mProductSet);
	}

	private void startLoader() {
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					// The archive is unpacked into the marsh_aisle_cache folder under the app's
					// private files directory, and mkdir creates only that one folder level.
					String bundlePathCacheFolder = getFilesDir()
							.getAbsolutePath()
							+ File.separator
							+ "marsh_aisle_cache";

					File bundlePathCacheFolderFile = new File(
							bundlePathCacheFolder);
					if (!bundlePathCacheFolderFile.exists()) {
						bundlePathCacheFolderFile.mkdir();
					}

					final MapBundleParser parser = new MapBundleParser(mFile,
							bundlePathCacheFolderFile);
					// decompress must run before parse, which reads the unpacked parts, and
					// getShoppingList must come after parse because each section's points are
					// looked up in bundle.
					parser.decompress();

					// ready to parse the zip parts.	
					bundle = parser.parse();
					mProductSet = getShoppingList();

					return null;
				} catch (Exception e) {
					e.printStackTrace();
					// The exception is returned instead of thrown so that onPostExecute can report
					// it on the UI thread.
					return e;
				}

			}

			@Override
			protected void onPostExecute(Exception exception) {

				// A null result means both parsing and building the product set succeeded.
				if (exception == null) {
					onMapBundleLoaded();
				} else {
					Toast.makeText(StoreMapActivity.this,
							"Error loading store map", Toast.LENGTH_LONG)
							.show();
					mProgressBar.setVisibility(View.GONE);
				}

			}
		}.execute();
	}

	private Product getProduct(int productId, String productName, Section section) {
		Product product = new Product();
		
		product.setId(productId);
		product.setName(productName);
		product.setType(ProductType.GENERIC);
		product.addSection(section);
		
		return product;
	}
	
	private Section getSection(int sublocationId, String sectionTitle, int mapLocationId, int locationId) {
		Section section = new Section();
		
		section.setSublocation(sublocationId);
		section.setLocation(locationId);
		section.setTitle(sectionTitle);
		section.setMapId(mapLocationId);	
		// Points are looked up in the parsed bundle by map location, location and sublocation id.
		section.setPoints(MapUtils.getPointsFromBundle(bundle, mapLocationId, locationId, sublocationId));
		
		return section;
	}
	
	private Set<Product> getShoppingList() {
		List<Product> lstProduct = new ArrayList<Product>();
		
		if(items != null) {
			for (Aisle411MapItem aisleMapItem : items) {
				Section section = getSection(aisleMapItem.getSublocationId(), aisleMapItem.getSectionName(), aisleMapItem.getMapLocationId(), aisleMapItem.getLocationId());
				// Each product gets id 1 and the GENERIC type; only its name and section come from
				// the item.
				lstProduct.add(getProduct(1, aisleMapItem.getProductName(), section));
			}
		}
		
		// With null items the set is empty, so the overlay shows no pins.
		return new HashSet<Product>(lstProduct);
	}
}

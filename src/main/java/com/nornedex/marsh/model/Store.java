package com.nornedex.marsh.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornedex.marsh.utils.ApplicationHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store of the grocer, as the store service sends it. The default store is kept as that JSON
 * in the default shared preferences under "default_store".
 */
public class Store {
	static final String PREFS_KEY_DEFAULT_STORE = "default_store";

	public enum SearchStoreType {
		LAT_LNG, ADDRESS
	}

	public interface StoresListener {
		public void onSuccess(List<Store> stores);

		public void onFailure(Throwable error);
	}

	public interface StoreNamesListener {
		public void onSuccess(List<String> names);

		public void onFailure(Throwable error);
	}

	public interface RetailerStoreIdListener {
		public void onSuccess(String retailerStoreId);

		public void onFailure(Throwable error);
	}

	public interface StoreMapListener {
		public void onSuccess(File storeMap);

		public void onFailure(Throwable error);
	}

	private final JSONObject json;

	Store(JSONObject json) {
		this.json = json;
	}

	public String getStoreId() {
		return json.optString("id");
	}

	/** The store's name. */
	public String getStore() {
		return json.optString("store");
	}

	public String getAddress() {
		return json.optString("address");
	}

	public String getCity() {
		return json.optString("city");
	}

	public String getState() {
		return json.optString("state");
	}

	public String getHours() {
		return json.optString("hours");
	}

	/** The number as shown; "" when the store has none. */
	public String getPhone() {
		return json.optString("phone");
	}

	/** The number to dial. */
	public String getPhoneNumber() {
		return getPhone().replaceAll("[^0-9+]", "");
	}

	public double getLatitude() {
		return json.optDouble("latitude");
	}

	public double getLongitude() {
		return json.optDouble("longitude");
	}

	/** Miles from the point of the search. */
	public double getDistance() {
		return json.optDouble("distance", 0);
	}

	/** The names of the store's services, e.g. "Pharmacy". */
	public List<String> getServices() {
		List<String> services = new ArrayList<String>();
		JSONArray array = json.optJSONArray("services");
		for (int i = 0; array != null && i < array.length(); i++) {
			services.add(array.optString(i));
		}
		return services;
	}

	/** The store the user chose, or null before the first choice. */
	public static Store defaultStore(Context ctx) {
		String saved = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREFS_KEY_DEFAULT_STORE, null);
		try {
			return saved == null ? null : new Store(new JSONObject(saved));
		} catch (JSONException e) {
			return null;
		}
	}

	/** A store from the text of its toJson(), as a screen keeps it in its saved state. */
	public static Store fromJson(String saved) {
		try {
			return new Store(new JSONObject(saved));
		} catch (JSONException e) {
			return null;
		}
	}

	/** The store's JSON, as the store service sent it. */
	public String toJson() {
		return json.toString();
	}

	/**
	 * Makes this the default store. A change from another store sets "default_store_changed", so
	 * the shopping list offers to look its aisles up again.
	 */
	public void saveAsDefault(Context ctx) {
		Store previous = defaultStore(ctx);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putString(PREFS_KEY_DEFAULT_STORE, json.toString());
		if (previous != null && !previous.getStoreId().equals(getStoreId())) {
			editor.putBoolean("default_store_changed", true);
		}
		editor.commit();
	}

	/**
	 * Stores near the point (the device's, or an address's) that offer all the given services,
	 * nearest first.
	 */
	public static void getStores(SearchStoreType type, LatLng latLng, List<String> services, final StoresListener listener) {
		RequestParams params = new RequestParams();
		params.add("lat", String.valueOf(latLng.latitude));
		params.add("lng", String.valueOf(latLng.longitude));
		params.add("services", TextUtils.join(",", services));
		ApplicationHttpClient.get("/stores", params, new JsonReply() {
			@Override
			void onReply(String content) throws JSONException {
				JSONArray array = new JSONArray(content);
				List<Store> stores = new ArrayList<Store>();
				for (int i = 0; i < array.length(); i++) {
					stores.add(new Store(array.getJSONObject(i)));
				}
				listener.onSuccess(stores);
			}

			@Override
			void fail(Throwable error) {
				listener.onFailure(error);
			}
		});
	}

	/** Names of the stores whose name, city or zip code holds the text. */
	public static void getNames(String text, final StoreNamesListener listener) {
		RequestParams params = new RequestParams();
		params.add("q", text);
		ApplicationHttpClient.get("/stores/names", params, new JsonReply() {
			@Override
			void onReply(String content) throws JSONException {
				JSONArray array = new JSONArray(content);
				List<String> names = new ArrayList<String>();
				for (int i = 0; i < array.length(); i++) {
					names.add(array.getString(i));
				}
				listener.onSuccess(names);
			}

			@Override
			void fail(Throwable error) {
				listener.onFailure(error);
			}
		});
	}

	/** The in-store product search's id for the store. */
	public static void getAisle411RetailerStoreId(String storeId, final RetailerStoreIdListener listener) {
		RequestParams params = new RequestParams();
		params.add("store", storeId);
		ApplicationHttpClient.get("/stores/aisle411", params, new JsonReply() {
			@Override
			void onReply(String content) throws JSONException {
				listener.onSuccess(new JSONObject(content).getString("retailer_store_id"));
			}

			@Override
			void fail(Throwable error) {
				listener.onFailure(error);
			}
		});
	}

	/** Downloads the store's map bundle (a zip) into the app's cache folder. */
	public static void getStoreMap(final Context ctx, final String storeId, final StoreMapListener listener) {
		RequestParams params = new RequestParams();
		params.add("store", storeId);
		ApplicationHttpClient.get("/stores/map", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				File file = new File(ctx.getCacheDir(), "store_map_" + storeId + ".zip");
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(body);
				} catch (IOException e) {
					listener.onFailure(e);
					return;
				}
				listener.onSuccess(file);
			}

			@Override
			public void onFailure(Throwable error) {
				listener.onFailure(error);
			}
		});
	}
}

/*
 * Searches a remote product catalogue for a store and turns the JSON reply into Product objects
 * with their shelf Sections. getAisle411Products builds the query fields, signs them with
 * authForParameters, and sends the GET through ApplicationHttpClient.getAisle411. It then reports
 * the parsed list or the error to a ProductListener. The fields above are plain getters and
 * setters filled during parsing.
 */
package com.nornedex.marsh.model;

import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.utils.ApplicationHttpClient;
import com.nornedex.marsh.utils.Md5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {
	public static interface ProductListener {
		public void onSuccess(List<Product> list);

		public void onFailure(Throwable e);
	}

	private String productId;
	private String name;
	private String description;
	/**
	 * Starts empty, so a Product built by hand returns an empty list rather than null until
	 * setSections replaces it.
	 */
	private ArrayList<Section> sections = new ArrayList<Section>();

	/**
	 * @return the productId
	 */
	public String getProductId() {
		return productId;
	}

	/**
	 * @param productId
	 *            the productId to set
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the sections
	 */
	public ArrayList<Section> getSections() {
		return sections;
	}

	/**
	 * @param sections
	 *            the sections to set
	 */
	public void setSections(ArrayList<Section> sections) {
		this.sections = sections;
	}

	// MD5 of "action?key=value&...&secret" with the parameters sorted by key
	private static String authForParameters(String action,
			Map<String, String> params) {
		// Sorting the keys makes the signed string independent of the map's iteration order.
		// Example: action searchproduct with end=20 and term=milk gives
		// searchproduct?end=20&term=milk& followed by the fixed trailing string, and that whole
		// string is hashed.
		List<String> keys = new ArrayList<String>(params.keySet());

		Collections.sort(keys);

		List<String> paramElement = new ArrayList<String>();
		for (String key : keys) {
			// Values go in raw, not URL-encoded; a null value appears as the text null.
			paramElement.add(String.format("%s=%s", key, params.get(key)));
		}

		String strToAuth = String.format("%s?%s&%s", action,
				TextUtils.join("&", paramElement),
				"AISLE411_SECRET_PLACEHOLDER");

		return Md5.md5(strToAuth);
	}

	public static void getAisle411Products(String search, String storeId,
			final ProductListener listener) {
		Map<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("device_token", MarshApplication
				.getInstance().getUID());
		mapParams.put("retailer_store_id", storeId);
		mapParams.put("partner_id",
				"AISLE411_PARTNER_ID_PLACEHOLDER");
		// The start and end fields ask for results from 0 to 20.
		mapParams.put("start", "0");
		mapParams.put("end", "20");
		mapParams.put("term", search);

		RequestParams params = new RequestParams(mapParams);
		// auth is added to params only, never to mapParams, so the hash covers exactly the six
		// fields above and not itself.
		params.add("auth",
				Product.authForParameters(
						"searchproduct", mapParams));

		ApplicationHttpClient.getAisle411(
				"/searchproduct.php", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						try {
							JSONObject jObject = new JSONObject(content);
							JSONArray jsonArray = new JSONArray();
							// A reply with typo_suggestions yields an empty list even if it also
							// has products, because this check runs first.
							if (jObject
									.has("typo_suggestions")) {
								listener.onSuccess(new ArrayList<Product>());
								return;
							}
							// products takes precedence over product_suggestions; with neither key
							// the empty array from above makes onSuccess receive an empty list.
							if (jObject
									.has("products")) {
								jsonArray = jObject
										.getJSONArray("products");
							} else if (jObject
									.has("product_suggestions")) {
								jsonArray = jObject
										.getJSONArray("product_suggestions");
							}

							List<Product> products = new ArrayList<Product>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObj = jsonArray.getJSONObject(i);
								// Every product entry must have sections, synonym_id, name and
								// synonym_nm; a missing key throws JSONException and the whole
								// search fails rather than skipping that entry.
								JSONArray jsonSection = jsonObj
										.getJSONArray("sections");
								ArrayList<Section> sections = new ArrayList<Section>();
								Product p = new Product();
								p.setProductId(jsonObj
										.getString("synonym_id"));
								p.setName(jsonObj
										.getString("name"));
								p.setDescription(jsonObj
										.getString("synonym_nm"));
								for (int j = 0; j < jsonSection.length(); j++) {
									JSONObject jSection = jsonSection
											.getJSONObject(j);
									Section s = new Section();
									// The three location ids arrive as strings and are parsed to
									// int here.
									s.setItemlocationId(Integer.parseInt(jSection
											.getString("item_location_id")));
									s.setItemSublocationId(Integer.parseInt(jSection
											.getString("item_sub_location_id")));
									s.setMapLocationId(Integer.parseInt(jSection
											.getString("map_location_id")));
									s.setAisle(jSection
											.getString("aisle"));
									s.setSection(jSection
											.getString("section"));
									sections.add(s);
								}
								p.setSections(sections);
								products.add(p);
							}
							listener.onSuccess(products);

						} catch (JSONException e) {
							e.printStackTrace();
							listener.onFailure(e);
						}
					}

					@Override
					public void onFailure(Throwable e) {
						e.printStackTrace();
						listener.onFailure(e);
					}
				});
	}

}

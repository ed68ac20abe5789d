package com.nornedex.marsh.model;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.nornedex.marsh.utils.ApplicationHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A digital coupon of the grocer's coupon service. The user's coupons are asked for with the
 * coupons access token the card registration gave ("a"); an empty token gets the public list.
 */
public class Coupon {

	public interface CouponListener {
		public void onSuccess(List<Coupon> coupons);

		public void onFailure(Throwable error);
	}

	private final JSONObject json;

	Coupon(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return json.optString("id");
	}

	public String getValue() {
		return json.optString("value");
	}

	public String getBrand() {
		return json.optString("brand");
	}

	public String getCategory() {
		return json.optString("category");
	}

	public String getImage() {
		return json.optString("image");
	}

	public String getSummary() {
		return json.optString("summary");
	}

	/** Never null: coupons without a code give "". */
	public String getCode() {
		return json.optString("code");
	}

	/** "AmountOff", "PercentOff" or another offer type; never null. */
	public String getOfferType() {
		return json.optString("offer_type");
	}

	public String getDescription() {
		return json.optString("description");
	}

	/** As yyyy-MM-dd'T'HH:mm:ssZ. */
	public String getExpireDate() {
		return json.optString("expire_date");
	}

	public static void getCoupons(String token, Context ctx, CouponListener listener) {
		request("/coupons", token, null, listener);
	}

	public static void getClippedCoupons(String token, Context ctx, CouponListener listener) {
		request("/coupons/clipped", token, null, listener);
	}

	public static void getExpiringCoupons(String token, Context ctx, CouponListener listener) {
		request("/coupons/expiring", token, null, listener);
	}

	public static void getRedeemedCoupons(String token, Context ctx, CouponListener listener) {
		request("/coupons/redeemed", token, null, listener);
	}

	/**
	 * Clips the coupon to the user's card; the listener gets the user's clipped coupons.
	 */
	public static void setCouponClipped(String token, String couponId, Context ctx, CouponListener listener) {
		request("/coupons/clip", token, couponId, listener);
	}

	private static void request(String path, String token, String couponId, final CouponListener listener) {
		RequestParams params = new RequestParams();
		params.add("a", token);
		JsonReply reply = new JsonReply() {
			@Override
			void onReply(String content) throws JSONException {
				JSONArray array = new JSONArray(content);
				List<Coupon> coupons = new ArrayList<Coupon>();
				for (int i = 0; i < array.length(); i++) {
					coupons.add(new Coupon(array.getJSONObject(i)));
				}
				listener.onSuccess(coupons);
			}

			@Override
			void fail(Throwable error) {
				listener.onFailure(error);
			}
		};
		if (couponId == null) {
			ApplicationHttpClient.get(path, params, reply);
		} else {
			params.add("id", couponId);
			ApplicationHttpClient.post(path, params, reply);
		}
	}
}

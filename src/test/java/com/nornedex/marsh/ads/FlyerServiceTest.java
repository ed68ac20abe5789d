/*
 * Asks the flyer service over HTTP for one store's publications and then for one publication's
 * products, and checks counts, fields, the validity span and a product's position on the page.
 * Each request goes through ApplicationHttpClient with a handler that tells the body or the error
 * to a shared Replies queue, and get blocks on that queue's next() while the UI thread runs, so
 * the two requests run strictly one after the other. The plain Application class is used instead
 * of the app's own.
 */
package com.nornedex.marsh.ads;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornedex.marsh.Replies;
import com.nornedex.marsh.utils.ApplicationHttpClient;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The flyer service as the weekly ads screens ask it: a store's publications, then a publication's products. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlyerServiceTest {

	/**
	 * Shared by both requests; get takes each answer before it returns, so the second request's
	 * reply can't be mixed up with the first one's.
	 */
	private final Replies replies = new Replies();

	private JSONArray get(String url, RequestParams params) throws Exception {
		ApplicationHttpClient.getFromExternal(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				replies.tell(content);
			}

			@Override
			public void onFailure(Throwable error) {
				replies.tell(error);
			}
		});
		// A failure is told as its Throwable, or as the text "null" when there is none, so either
		// the cast or the JSON parse throws and fails the test; next() also fails after about 10 s
		// without an answer.
		return new JSONArray((String) replies.next());
	}

	@Test
	public void aStoresPublicationsAndAPublicationsProductPositions() throws Exception {
		RequestParams params = new RequestParams();
		params.add("locale", "en-US");
		params.add("access_token", "YOUR_ACCESS_TOKEN");
		params.add("store_code", "1107");
		JSONArray publications = get("https://www.flyertown.ca/flyerkit/publications/examplemerchant", params);
		assertEquals(2, publications.length());
		JSONObject weekly = publications.getJSONObject(0);
		assertEquals("4101 Weekly Ad circular", weekly.getString("id") + " " + weekly.getString("name") + " " + weekly.getString("flyer_type"));
		assertEquals("insert", publications.getJSONObject(1).getString("flyer_type"));
		// ZZZ reads the zone offset written with each date, so the difference below is in absolute
		// time whatever the offsets are.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
		// The span must be one week less one second: 7 × 86,400,000 ms = 604,800,000 ms, minus
		// 1,000 gives 604,799,000 ms.
		assertEquals(7 * 86400000L - 1000, format.parse(weekly.getString("valid_to")).getTime() - format.parse(weekly.getString("valid_from")).getTime());

		// Fresh params, so the first request's locale and store_code are not sent along with the
		// second one.
		params = new RequestParams();
		params.add("access_token", "YOUR_FLYERKIT_ACCESS_TOKEN");
		JSONArray products = get("https://www.flyertown.com/flyerkit/publication/4101/products", params);
		assertEquals(5, products.length());
		JSONObject bread = products.getJSONObject(1);
		// Name, pixel box (left, top, width, height) and price text are joined into one string, so
		// a mismatch shows every field at once.
		assertEquals("Bread 520 80 420 380 5", bread.getString("name") + " " + bread.getInt("left") + " " + bread.getInt("top") + " "
				+ bread.getInt("width") + " " + bread.getInt("height") + " " + bread.getString("price_text"));
	}
}

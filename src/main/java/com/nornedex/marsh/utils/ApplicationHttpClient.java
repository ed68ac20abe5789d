package com.nornedex.marsh.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The one HTTP client of the app, with the hosts of Constants.
 */
public class ApplicationHttpClient {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	/** The library reaches a handler only through a weak reference: each is held here until its finish is handled. */
	private static final Set<AsyncHttpResponseHandler> pending = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	private static AsyncHttpResponseHandler held(final AsyncHttpResponseHandler handler) {
		AsyncHttpResponseHandler holder = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				handler.onSuccess(statusCode, headers, body);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				handler.onFailure(statusCode, headers, body, error);
			}

			@Override
			public void onFinish() {
				pending.remove(this);
			}
		};
		pending.add(holder);
		return holder;
	}

	/** GET on the grocer's API; path starts with "/". */
	public static void get(String path, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(Constants.API_BASE_URL + path, params, held(handler));
	}

	/** Form POST on the grocer's API. */
	public static void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(Constants.API_BASE_URL + path, params, held(handler));
	}

	/** GET on any absolute URL. */
	public static void getFromExternal(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(url, params, held(handler));
	}

	/** GET on the in-store product search. */
	public static void getAisle411(String path, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(Constants.AISLE411_BASE_URL + path, params, held(handler));
	}

	/** POSTs a JSON body to the e-mail validation service. */
	public static void postExperianValidation(HttpEntity json, AsyncHttpResponseHandler handler) {
		Header[] headers = { new BasicHeader("Auth-Token", Constants.EXPERIAN_AUTH_TOKEN) };
		client.post(null, Constants.EXPERIAN_VALIDATION_URL, headers, json, "application/json", held(handler));
	}
}

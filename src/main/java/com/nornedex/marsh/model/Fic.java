/*
 * Wraps each registration request to the app's HTTP client and turns the JSON reply into a single
 * FicListener callback. Every method builds its RequestParams, sends a GET or POST through
 * ApplicationHttpClient, and then does one of two things in the response handler. It either passes
 * a string to onSuccess, or calls onFailure with the transport error, the JSON parse error, or
 * null when the server's reply signals failure. generateFic delivers a fic string, and setAltId,
 * finishRegistration and getAltId each send a parameter named fic.
 */
package com.nornedex.marsh.model;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornedex.marsh.utils.ApplicationHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class Fic {
	/**
	 * onSuccess receives null from setAltId and verifyAltId, and onFailure receives null whenever
	 * a reply parses but reports failure, so implementations must accept both.
	 */
	public interface FicListener{
		public void onSuccess(String id);
		public void onFailure(Throwable e);
	}
	public static void generateFic(Context ctx, final FicListener listener){
		final RequestParams params = new RequestParams();
		ApplicationHttpClient.get("/registration/generate", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json = new JSONObject(content);
					// getString throws when the key is absent, so a missing fic reaches the catch
					// below and onFailure gets the JSONException; only an empty value takes the
					// null branch.
					String fic = json.getString("fic");
					if(fic != null && !fic.equals("")){
						listener.onSuccess(fic);
					}else{
						listener.onFailure(null);
					}
				} catch (JSONException e) {
					listener.onFailure(e);
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable error) {
				listener.onFailure(error);
				error.printStackTrace();
			}
		});
	}
	public static void setAltId(String fic, String alt, Context ctx, final FicListener listener){
		final RequestParams params = new RequestParams();
		params.add("fic", fic);
		params.add("alt", alt);
		// Success carries no value: onSuccess(null) means the server answered with error set to
		// false.
		ApplicationHttpClient.post("/registration/alt_to_card", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json = new JSONObject(content);
					// A reply without a boolean error field throws JSONException and is reported
					// through the catch as a failure.
					if(!json.getBoolean("error")){
						listener.onSuccess(null);
					}else{
						listener.onFailure(null);
					}
				} catch (JSONException e) {
					listener.onFailure(e);
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				listener.onFailure(error);
				error.printStackTrace();
			}
		});
	}
	public static void verifyAltId(String alt, Context ctx, final FicListener listener){
		final RequestParams params = new RequestParams();
		params.add("alt", alt);
		ApplicationHttpClient.post("/registration/verify_alt_id", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json = new JSONObject(content);
					if(!json.getBoolean("error")){
						listener.onSuccess(null);
					}else{
						listener.onFailure(null);
					}
				} catch (JSONException e) {
					listener.onFailure(e);
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				listener.onFailure(error);
				error.printStackTrace();
			}
		});
	}
	public static void finishRegistration(String fic, String firstName, String lastName, String email, Context ctx, final FicListener listener){
		final RequestParams params = new RequestParams();
		params.add("fic", fic);
		params.add("f", firstName);
		params.add("l", lastName);
		params.add("e", email);
		// Names and email go out under the short keys f, l and e; the reply's a field is what
		// onSuccess receives.
		ApplicationHttpClient.post("/registration/finish", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json = new JSONObject(content);
					String couponsAccessToken = json.getString("a");
					if(couponsAccessToken != null && !couponsAccessToken.equals("")){
						listener.onSuccess(couponsAccessToken);
					}else{
						listener.onFailure(null);
					}
				} catch (JSONException e) {
					listener.onFailure(e);
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable error) {
				listener.onFailure(error);
				error.printStackTrace();
			}
		});
	}
	public static void getAltId(String fic, String email, Context ctx, final FicListener listener){
		final RequestParams params = new RequestParams();
		params.add("fic", fic);
		params.add("e", email);
		// Unlike the POST calls above, fic and e are sent with a GET.
		ApplicationHttpClient.get("/registration/alt_id", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json = new JSONObject(content);
					if(!json.getBoolean("error")){
						// alt_id is read only after error is false; if it is then absent,
						// getString throws and the listener gets onFailure instead.
						listener.onSuccess(json.getString("alt_id"));
					}else{
						listener.onFailure(null);
					}
				} catch (JSONException e) {
					listener.onFailure(e);
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				listener.onFailure(error);
				error.printStackTrace();
			}
		});
	}
}

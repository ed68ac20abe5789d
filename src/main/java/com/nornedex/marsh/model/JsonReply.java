package com.nornedex.marsh.model;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;

/**
 * A server answer read as JSON: a parse error or a failed request both end in fail.
 */
abstract class JsonReply extends AsyncHttpResponseHandler {

	abstract void onReply(String content) throws JSONException;

	abstract void fail(Throwable error);

	@Override
	public void onSuccess(String content) {
		try {
			onReply(content);
		} catch (JSONException e) {
			fail(e);
		}
	}

	@Override
	public void onFailure(Throwable error) {
		fail(error);
	}
}

// Stand-in for the signed-in user's record (com.janrain.android.capture.CaptureRecord): a JSON record kept on the device and synchronized with the sign-in service.
package com.janrain.android.capture;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureRecord extends JSONObject {

	private static final String DISK = "capture_record";

	private final String uuid;
	/** The record as the service last had it: synchronize sends only what differs. */
	private JSONObject original;

	CaptureRecord(JSONObject source) throws JSONException {
		super(source.toString());
		uuid = getString("uuid");
		original = new JSONObject(source.toString());
	}

	public void saveToDisk(Context context) {
		context.getSharedPreferences(DISK, Context.MODE_PRIVATE).edit().putString("record", toString()).apply();
	}

	public static void deleteFromDisk(Context context) {
		context.getSharedPreferences(DISK, Context.MODE_PRIVATE).edit().remove("record").apply();
	}

	public static CaptureRecord loadFromDisk(Context context) {
		String json = context.getSharedPreferences(DISK, Context.MODE_PRIVATE).getString("record", null);
		try {
			return json == null ? null : new CaptureRecord(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	public void refreshAccessToken(Capture.CaptureApiRequestCallback callback) {
		Capture.answer(callback, Capture.accountOf(uuid) == null ? Capture.notFound() : null);
	}

	/** Sends the attributes changed since the service last had this record; a record's id can't change. */
	public void synchronize(Capture.CaptureApiRequestCallback callback) throws Capture.InvalidApidChangeException {
		if (!uuid.equals(optString("uuid"))) {
			throw new Capture.InvalidApidChangeException("uuid");
		}
		JSONObject changes = new JSONObject();
		try {
			for (java.util.Iterator<String> i = keys(); i.hasNext(); ) {
				String name = i.next();
				if (!String.valueOf(get(name)).equals(String.valueOf(original.opt(name)))) {
					changes.put(name, get(name));
				}
			}
			CaptureApiError error = Capture.update(uuid, changes);
			if (error == null) {
				original = new JSONObject(toString());
			}
			Capture.answer(callback, error);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}

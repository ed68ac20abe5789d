// Stand-in for the marketing SDK's push inbox (nornedex.android.sdk.push.TQInbox): keeps the alerts on the device and hands back their content.
package nornedex.android.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import nornedex.android.sdk.TQAnalytics;

public class TQInbox {

	public interface TQInboxCustomContentCallback {
		void onSuccess(TQInboxMessage message);

		void onError();
	}

	private final SharedPreferences store;

	public TQInbox(Context context) {
		store = context.getSharedPreferences("tq_inbox", Context.MODE_PRIVATE);
	}

	/** An app opened from a push reports the opening, as the SDK queues it for its server. */
	public static void addPushToConnectionQueue(Intent intent) {
		if (intent != null && intent.getBooleanExtra("fromPush", false)) {
			Map<String, String> seg = new HashMap<String, String>();
			seg.put("pid", String.valueOf(intent.getStringExtra("pid")));
			TQAnalytics.shared().recordEvent("Push Open", seg, 1);
		}
	}

	public void addAlert(String pushId, String alert, String timeMillis) {
		try {
			JSONObject message = new JSONObject().put("alert", alert).put("time", timeMillis).put("read", false);
			store.edit().putString(pushId, message.toString()).apply();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void markAsRead(String pushId) {
		JSONObject message = get(pushId);
		if (message != null) {
			try {
				store.edit().putString(pushId, message.put("read", true).toString()).apply();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Answers on the main thread, as after a fetch: the kept alert's content, or an error for an unknown push. */
	public void retrieveCustomContent(final String pushId, final TQInboxCustomContentCallback callback) {
		final JSONObject message = get(pushId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (message == null) {
					callback.onError();
				} else {
					callback.onSuccess(new TQInboxMessage(message.optString("alert")));
				}
			}
		});
	}

	private JSONObject get(String pushId) {
		String json = store.getString(pushId, null);
		try {
			return json == null ? null : new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}
}

/*
 * Fills "{key}" placeholders in strings from a JSON map of replacement fields and the configured
 * publisher user id, for use by the action handlers. The fields map is read from the State
 * singleton when the context is constructed. androidContext(Context) must be called before
 * replaceFields receives a non-null string.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.util.Log;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.util.Iterator;

import org.json.JSONObject;

public class ActionHandlerContext {
	private static String TAG = "inmarket." + ActionHandlerContext.class.getSimpleName();
	private Context androidContext;
	/**
	 * Taken once at construction, so later changes to State's field map are not seen.
	 */
	private JSONObject fields = State.singleton().getActionHandlerReplacementFields();

	public Context androidContext() {
		return androidContext;
	}

	public ActionHandlerContext androidContext(Context androidContext) {
		this.androidContext = androidContext;
		return this;
	}

	public String replaceFields(final String toBeReplaced) {
		String result;
		// With a null input or null field map, the input comes back unchanged, without even the
		// publisher_user_id substitution.
		if ((null == toBeReplaced) || (null == fields)) {
			result = toBeReplaced;
		} else {
			result = toBeReplaced;
			// Locks the shared map so keys are not changed while they are iterated.
			synchronized (fields) {
				for (Iterator<String> it = fields.keys(); it.hasNext();) {
					try {
						final String key = it.next();
						final Object o = fields.get(key);
						if (null != o) {
							// With fields {"uid":"42"}, "id={uid}" becomes "id=42". A non-String
							// value throws ClassCastException, which is logged, and the remaining
							// keys are still applied.
							result = result.replace(new StringBuilder().append('{').append(key).append('}').toString(),
									(String) o);
						}
					} catch (Exception e) {
						Log.w(TAG, "Exception", e);
					}
				}
			}
			// Runs after the field loop, so a field named publisher_user_id takes precedence over
			// the configured value.
			final String publisher_user_id = M2MSvcConfig.instance(androidContext).getPublisherUserId();
			if (null != publisher_user_id) {
				result = result.replace("{publisher_user_id}", publisher_user_id);
			}
		}
		return result;
	}
}

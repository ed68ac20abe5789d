/*
 * Opens the "url" of an action as a deep link. The URL is parsed as an intent: URI, or else as a
 * plain VIEW URI. The intent is then limited to browsable targets and started from the main
 * thread.
 */
package com.nortafen.m2m.internal.actions;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.data.M2mConstants;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class AdDeepLinkActionHandler extends ActionHandler {
	/**
	 * Log tag.
	 */
	private static String TAG = AdDeepLinkActionHandler.class.getCanonicalName();

	public AdDeepLinkActionHandler(JSONObject config) {
		super(config);
	}

	public String getUrl() {
		// optString yields "" when "url" is absent, which handle treats as nothing to do.
		return this.config.optString("url");
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void handle(final ActionHandlerContext context) {
		final String url = getUrl();
		if (url.length() > 0) {
			// The task hops through the executor and then posts to the main looper, so
			// startActivity always runs on the main thread.
			ExecutorUtil.executeTask(new Runnable() {

				@Override
				public void run() {
					Context androidContext = context.androidContext();
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {

						@Override
						public void run() {
							Intent intent = null;
							try {
								try {
									// Flags 0 parses both "intent:" URIs and ordinary URIs. On a
									// syntax error the intent stays null and the code falls back
									// to ACTION_VIEW.
									intent = Intent.parseUri(url, 0);
								} catch (URISyntaxException e) {
									Log.w(TAG, "Unable to parse url " + url, e);
								}
								if (intent == null) {
									intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								}
								restrictToBrowsable(intent);

                                // FLAG_ACTIVITY_NEW_TASK is needed because the Android context may
                                // not be an Activity. FLAG_RECEIVER_FOREGROUND is added only on
                                // Honeycomb or later.
                                if (M2mConstants.GTE_HONEYCOMB) {
                                    intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                            Intent.FLAG_RECEIVER_FOREGROUND |
                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                } else {
                                    intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                }

								androidContext.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Log.w(TAG,
										"AdDeepLinkActionHandler::handle() - Unable to find activity for deeplink "
												+ url, e);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Adds the BROWSABLE category and clears any explicit component and the selector. It also
	 * strips URI read/write grant flags, so the intent resolves only to activities that declare
	 * themselves browsable. The selector exists only from API 15.
	 */
	private static void restrictToBrowsable(Intent intent) {
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			intent.setSelector(null);
		}
		intent.setFlags(intent.getFlags()
				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
	}
}

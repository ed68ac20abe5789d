// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics): keeps the hits its trackers send.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	/** Every hit sent, in order, each with its tracker's fields. */
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	synchronized void keep(Map<String, String> hit) {
		hits.add(hit);
		Log.i("GoogleAnalytics", hit.toString());
	}
}

// Stand-in for the marketing SDK's analytics (nornedex.android.sdk.TQAnalytics): keeps the events and custom data it is told.
package nornedex.android.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TQAnalytics {

	/** One recorded event: its name, segmentation and count. */
	public static class Event {
		public final String name;
		public final Map<String, String> segmentation;
		public final int count;

		Event(String name, Map<String, String> segmentation, int count) {
			this.name = name;
			this.segmentation = segmentation;
			this.count = count;
		}
	}

	private static final TQAnalytics instance = new TQAnalytics();

	public final List<Event> events = new ArrayList<Event>();
	public final Map<String, Object> customData = new HashMap<String, Object>();

	public static TQAnalytics shared() {
		return instance;
	}

	public synchronized void recordEvent(String name, Map<String, String> segmentation, int count) {
		events.add(new Event(name, segmentation == null ? null : new HashMap<String, String>(segmentation), count));
		Log.i("TQAnalytics", name + " " + segmentation + " x" + count);
	}

	/** Merges the data into the user's custom data; keys named in ignore are left out. */
	public synchronized void addCustomData(Map<String, Object> data, ArrayList<String> ignore) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			if (ignore == null || !ignore.contains(e.getKey())) {
				customData.put(e.getKey(), e.getValue());
			}
		}
	}
}

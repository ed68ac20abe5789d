// Stand-in for the in-store map SDK's logger (com.aisle411.mapsdk.Log): hands on to Android's log.
package com.aisle411.mapsdk;

public class Log {
	public static void a(String format, Object... args) {
		android.util.Log.d("aisle411", String.format(format, args));
	}
}

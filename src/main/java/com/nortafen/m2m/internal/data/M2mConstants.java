/*
 * Gathers shared constants: log tag names built on one prefix, an intent action string, and flags
 * for the device's Android version that are fixed once at class load. setLogLevels seeds the
 * per-tag level map in Log.
 */
package com.nortafen.m2m.internal.data;

import android.os.Build;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.Log;

public final class M2mConstants extends Constants_BuildGenerated
{

    // Log tags
    public static final String TAG_PREFIX = "inmarket.";

    public static final String FERALBEACON_TAG = TAG_PREFIX + "FERALBEACON";

    public static final String BLESTATE_TAG = TAG_PREFIX + "BLESTATE";

    public static final String MONITORING_TAG = TAG_PREFIX + "MONITORING";
    
    public static final String RANGING_TAG = TAG_PREFIX + "RANGING";

    // The rest.
    public static final String ACTION_DISPLAY_INTERSTITIAL = "com.nortafen.m2m.internal.M2MWebViewActivity.DISPLAY_INTERSTITIAL";

	public static final boolean GTE_HONEYCOMB = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

	public static final boolean GTE_JELLY_BEAN = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);

	public static final int DEBUG_NOTIF_ID = 31337;   // for debugging output

	public static void setLogLevels() {
		// Only an empty map is seeded, so levels already set by other code are kept and a second
		// call does nothing.
		if(Log.tagLogLevel.size() <= 0) {
			Log.tagLogLevel.put(M2mConstants.BLESTATE_TAG, Log.INFO);
		}
	}
}

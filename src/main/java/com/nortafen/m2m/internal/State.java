/*
 * Holds process-wide SDK state in one lazily created instance: in-memory flags, publisher
 * notification settings, queued action handlers and the last interstitial handler, plus values
 * kept in SharedPreferences. Most in-memory accessors are synchronized on the instance, so threads
 * see consistent values; the geofence, user id, context, ad tracking and restart accessors are
 * not. Keyword and device UUID storage go through the context given to setContext, so that call
 * must come first; getDeviceUuid and getDeviceUuidSource return null until it does. The BLE and
 * init-interval methods take a context argument instead.
 */
package com.nortafen.m2m.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.geofencing.locations.IMLocation;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.AdDeepLinkActionHandler;
import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.actions.PublisherLinkActionHandler;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// stores state and singletons
public class State {

    private static final String TAG = State.class.getCanonicalName();

    /**
     * Preference file shared by the BLE flags, the init timestamp and the device UUID entries;
     * keywords are kept in a separate "m2m_keywords" file.
     */
    private static final String M2M_STATE_PREFS = State.class.getCanonicalName();

    private static State singleton;
    private boolean isForeground;
    private boolean adNotify = true;
    private String publisherUserId = null;
    private String publisherNotify = null;
    private String publisherNotifyTitle = null;
    private String publisherLink = null;
    /**
     * Small icon used until setNotificationDrawableId replaces it.
     */
    private int notificationDrawableId = android.R.drawable.star_on;
    /**
     * Handlers queued for later; callers read them only through the copy returned by
     * getDeferredActionHandlers.
     */
    private List<ActionHandler> deferredActionHandlers = new LinkedList<ActionHandler>();
    // the last displayed interstitial action handler
    private DisplayInterstitialActionHandler interstitialActionHandler = null;
    // replacement key/value pairs
    private JSONObject actionHandlerReplacementFields = null;
    private Context context;
    private boolean isServicerestartRequired = false;
    private HashMap<String, String> keywords = null ;

    private IMLocation geofence_most_recent = null;
    /**
     * Starts at -1 until a caller sets it; this class stores the value without interpreting it.
     */
    private int geofence_loc_refresh_retries_current = -1;
	private boolean limitAdTrackingPref;

    public static final int BLE_OBTAIN_TOL = 1;

    public static final String DEVICEUUID_ADID = "ANDROID_ADID";
    public static final String DEVICEUUID_DSM = "ANDROID_DSM";



    private State() {
    }

    /**
     * Synchronized on the class, so concurrent first calls still create exactly one instance.
     */
    public static synchronized State singleton() {
        if (singleton == null) {
            singleton = new State();
        }
        return singleton;
    }

    public synchronized boolean isForeground() {
        return isForeground;
    }

    public synchronized void setForeground(boolean isForeground) {
        this.isForeground = isForeground;
    }

    public synchronized boolean isAdNotify() {
        return adNotify;
    }

    public synchronized void setAdNotify(boolean adNotify) {
        this.adNotify = adNotify;
    }

    public synchronized String getPublisherNotifyTitle() { return publisherNotifyTitle; }

    public synchronized void setPublisherNotifyTitle(String publisherNotifyTitle) {
        this.publisherNotifyTitle = publisherNotifyTitle;
    }

    public synchronized String getPublisherNotify() {
        return publisherNotify;
    }

    public synchronized void setPublisherNotify(String publisherNotify) {
        this.publisherNotify = publisherNotify;
    }
    
    /**
     * Reads the preferences on every call rather than the keywords field, and returns an empty map
     * when nothing is stored or parsing fails. The cast holds because loadMap always builds a
     * HashMap.
     */
    public HashMap<String, String> getM2mKeywords() {
    	return (HashMap<String, String>)loadMap();
    }
    
    public void setM2mKeywords(HashMap<String, String> keywords) {
    	// A null argument deletes the stored entry instead of storing an empty map, so a later
    	// read yields an empty map.
    	if(keywords == null) {
			SharedPreferences pSharedPref = context.getApplicationContext().getSharedPreferences("m2m_keywords", Context.MODE_PRIVATE);
			pSharedPref.edit().remove("keywords").commit();
    	}else {
    		saveMap(keywords);
    	}
    }
    
    /**
     * Serializes the whole map as one JSON object string under "keywords", for example
     * {"city":"Oslo"} becomes the string {"city":"Oslo"}, which loadMap parses back.
     */
    private void saveMap(Map<String,String> inputMap){
		SharedPreferences pSharedPref = context.getApplicationContext().getSharedPreferences("m2m_keywords", Context.MODE_PRIVATE);
    	if (pSharedPref != null){
    		JSONObject jsonObject = new JSONObject(inputMap);
    		String jsonString = jsonObject.toString();
    		SharedPreferences.Editor editor = pSharedPref.edit();
    		editor.remove("keywords").commit();
    		editor.putString("keywords", jsonString);
    		editor.commit();
    	}
    }

    /**
     * A missing entry defaults to "{}", giving an empty map. Values are read with getString, so a
     * non-string JSON value comes back in its string form. Any exception is printed and the
     * entries read so far are returned.
     */
    private Map<String,String> loadMap(){
    	Map<String,String> outputMap = new HashMap<>();
    	SharedPreferences pSharedPref = context.getApplicationContext().getSharedPreferences("m2m_keywords", Context.MODE_PRIVATE);
    	try{
    		if (pSharedPref != null){
    			String jsonString = pSharedPref.getString("keywords",(new JSONObject()).toString());
    			JSONObject jsonObject = new JSONObject(jsonString);
    			Iterator<String> keysItr = jsonObject.keys();
    			while(keysItr.hasNext()) {
    				String key = keysItr.next();
    				String value = jsonObject.getString(key);
    				outputMap.put(key, value);
    			}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return outputMap;
    }
    public synchronized String getPublisherLink() {
        return this.publisherLink;
    }

    public synchronized void setPublisherLink(String publisherLink) {
        this.publisherLink = publisherLink;
    }

    public synchronized void setNotificationDrawableId(int appIconId) {
        this.notificationDrawableId = appIconId;
    }

    public synchronized int getNotificationDrawableId() {
        return this.notificationDrawableId;
    }

    /**
     * Returns true at the first queued handler that would open a link: a deep link handler with a
     * non-empty URL, or a publisher link handler while a non-empty publisher link is set. A
     * publisher link handler with no link set does not count, and an empty queue gives false.
     */
    public synchronized boolean isDeepLinkScheduled() {
        for (ActionHandler ah : deferredActionHandlers) {
            if (ah instanceof AdDeepLinkActionHandler && !((AdDeepLinkActionHandler) ah).getUrl().isEmpty()) {
                return true;
            }
            if (ah instanceof PublisherLinkActionHandler && getPublisherLink() != null &&
                !getPublisherLink().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public synchronized void addDeferredActionHandlers(List<ActionHandler> list) {
        // Appends in the given order after any handlers already queued; duplicates are kept.
        deferredActionHandlers.addAll(list);
    }

    public synchronized void clearDeferredActionHandlers() {
        deferredActionHandlers.clear();
    }

    public synchronized List<ActionHandler> getDeferredActionHandlers() {
        // Returns a fresh copy so callers can iterate it while other threads add to or clear the
        // queue.
        List<ActionHandler> result = new LinkedList<ActionHandler>();
        result.addAll(this.deferredActionHandlers);
        return result;
    }

    public synchronized DisplayInterstitialActionHandler getInterstitialActionHandler() {
        return interstitialActionHandler;
    }

    public synchronized void setInterstitialActionHandler(DisplayInterstitialActionHandler interstitialActionHandler) {
        this.interstitialActionHandler = interstitialActionHandler;
    }

    public synchronized void setActionHandlerReplacementFields(JSONObject replacementFields) {
        this.actionHandlerReplacementFields = replacementFields;
    }

    /**
     * Makes a deep copy by writing the stored object to a string and parsing it again, so edits by
     * the caller never reach the stored fields. Returns null when nothing is set or the copy
     * fails.
     */
    public synchronized JSONObject getActionHandlerReplacementFields() {
        JSONObject jo = null;
        try {
            if (this.actionHandlerReplacementFields != null) {
                jo = new JSONObject(this.actionHandlerReplacementFields.toString());
            }
        } catch (JSONException ex) {
            // copy failed; null is returned
        }
        return jo;
    }

    public IMLocation getGeofence_most_recent() {
        return geofence_most_recent;
    }

    public void setGeofence_most_recent(IMLocation geofence_most_recent) {
        this.geofence_most_recent = geofence_most_recent;
    }

    public int getGeofence_loc_refresh_retries_current() {
        return geofence_loc_refresh_retries_current;
    }

    public void setGeofence_loc_refresh_retries_current(int geofence_loc_refresh_retries_current) {
        this.geofence_loc_refresh_retries_current = geofence_loc_refresh_retries_current;
    }

    public String getPublisherUserId() {
        return publisherUserId;
    }

    public void setPublisherUserId(String publisherUserId) {
        this.publisherUserId = publisherUserId;
    }

    public boolean isBleObtainable(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        SharedPreferences sp = appCtx.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
        // Defaults to true when the flag has never been written.
        return sp.getBoolean("bleObtainable", true);
    }

    public void setBleObtainable(Context ctx, boolean bleObtainable) {
        Context appCtx = ctx.getApplicationContext();
        SharedPreferences sp = appCtx.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
        sp.edit().putBoolean("bleObtainable", bleObtainable).commit();
    }

    public int getBleLastObtained(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        SharedPreferences sp = appCtx.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
        return sp.getInt("bleLastObtained", 2);
    }

    public void setBleLastObtained(Context ctx, int value) {
        Context appCtx = ctx.getApplicationContext();
        SharedPreferences sp = appCtx.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
        // commit writes synchronously, so a read right after this call sees the new value.
        sp.edit().putInt("bleLastObtained", value).commit();
    }

    /**
     * Store the given epoch in sp
     *
     * @param ctx
     * @param epoch -- epoch as unix timestamp
     */
    public static void setInitIntervalPreference(Context ctx, long epoch) {
        // store the epoch
        SharedPreferences sp = ctx.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
        // Uses the given context directly, not its application context; isInitIntervalExpired and
        // resetInitInterval open the same file name the same way.
        SharedPreferences.Editor sed = sp.edit();
        sed.putLong("initTimestamp", epoch);
        sed.commit();
    }

    /**
     * Having the epoch stored in sp, return true if the current epoch is past stored epoch + init interval
     * (also true if no epoch is stored)
     *
     * @param ctx
     * @return
     */
    public static boolean isInitIntervalExpired(Context ctx) {
        Log.v(TAG, "entering State::isInitIntervalExpired()");
        boolean res = true;
        // get epoch
        SharedPreferences sp = ctx.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
        // With no stored timestamp the result stays true, so the first check after install always
        // reports expiry.
        if (sp.contains("initTimestamp")) {
            // Both now and the stored value are in seconds, and the interval is added to them
            // unchanged. Example: last 1000 and interval 3600 give false at now 4600 and true at
            // now 4601, because the test is strictly greater.
            long initInterval = M2MSvcConfig.instance(ctx).getInitInterval();
            long now = System.currentTimeMillis() / 1000;
            long last = sp.getLong("initTimestamp", 0);
            res = now > last + initInterval;
        }
        return res;
    }

    public static void resetInitInterval(Context ctx) {
        Log.v(TAG, "entering State::resetInitInterval()");
        SharedPreferences sp = ctx.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor sed = sp.edit();
        // Writing 0 keeps the key present, so isInitIntervalExpired compares now against 0 +
        // interval, which reports expiry for any current clock larger than the interval in
        // seconds.
        sed.putLong("initTimestamp", 0);
        sed.commit();
    }


    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getDeviceUuidSource() {
    	// Reads through the shared instance's context; the result is null when no context is set
    	// or no source was ever stored.
    	Context ctx = State.singleton().getContext();
    	String deviceUuidSource = null;

    	if (ctx != null) {
    		SharedPreferences sp
			= ctx.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
    		deviceUuidSource = sp.getString("device_uuid_source", null);
    	}
    	return deviceUuidSource;
    }
    

    public String getDeviceUuid() {
    	Context ctx = State.singleton().getContext();
    	String deviceUuid = null;

    	if (ctx != null) {
    		SharedPreferences sp
			= ctx.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
    		// Falls back to M2MServiceUtil.determineUuid when nothing is stored; the generated
    		// value is not written back here, only setDeviceUuid persists it.
    		deviceUuid = sp.getString("device_uuid", null);

    		// generate uuid if it's not in the preferences
    		if (deviceUuid == null) {
    			deviceUuid = M2MServiceUtil.determineUuid(context);
    		}
    	}
    	return deviceUuid;
    }


    public void setDeviceUuid(String deviceUuidSource, String deviceUuid) {
    	// Unlike the getters, this uses the context without a null check, so setContext must have
    	// been called first.
    	Context ctx = State.singleton().getContext();

    	SharedPreferences sp
			= ctx.getSharedPreferences(M2M_STATE_PREFS, Context.MODE_PRIVATE);
    	SharedPreferences.Editor sed = sp.edit();
    	// Both values go into one editor and one commit, so the UUID and its source are stored
    	// together.
    	sed.putString("device_uuid", deviceUuid);
        sed.putString("device_uuid_source", deviceUuidSource);
    	sed.commit();
    }

	public boolean isLimitAdTrackingPref() {
		return limitAdTrackingPref;
	}

	public void setLimitAdTrackingPref(boolean limitAdTrackingPref) {
		this.limitAdTrackingPref = limitAdTrackingPref;
	}

    public boolean isServicerestartRequired() {
        return isServicerestartRequired;
    }

    public void setServicerestartRequired(boolean isServicerestartRequired) {
        this.isServicerestartRequired = isServicerestartRequired;
    }
}

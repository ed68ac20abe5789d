/*
 * Builds the form POST sent at publisher initialization and applies the reply to stored settings.
 * The Request constructor fills the app label, package, version name and code from PackageManager,
 * and the device UUID and its source from State. buildHttpRequest() turns these, plus publisher
 * fields and flags set by the caller, into form fields. On a 200 reply, onResponseSuccess() parses
 * JSON into Result, whose constructor writes values into the M2MSvcConfig instance and the
 * geofencing Config, then records the current time in seconds as the init interval preference.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nortafen.geofencing.Config;
import com.nortafen.geofencing.Util;
import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublisherInitNetTask extends NetworkTask<PublisherInitNetTask.Request, PublisherInitNetTask.Result> {
	private static final String LOG_TAG = "acme."+PublisherInitNetTask.class.getSimpleName();

	public static class Request extends NetworkTask.Request {
	    
	    public String uuid;
	    public String uuidType;
	    public String publisherId;
	    public String publisherUserId;
		public	boolean enablePushMessage;
		public boolean	demoModeOn;
	    public	boolean geofencingEnabled;
	    public String applicationName;
	    public String packageName;
	    public String versionName;
	    public String versionCode;
	    
	    /**
	     * If the package lookup fails, the failure is logged and the four app fields stay null.
	     */
	    public Request(Context context) {
	    	super(context);
	        try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				this.applicationName = (String) packageInfo.applicationInfo.loadLabel(context.getPackageManager());
				this.packageName = packageInfo.packageName;
				this.versionName = packageInfo.versionName;
				this.versionCode = String.valueOf(packageInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
		        Log.e(LOG_TAG, "Exception:", e);
			}

	        this.uuid = State.singleton().getDeviceUuid();
	        this.uuidType = State.singleton().getDeviceUuidSource();
	    }
	}

    /**
     * Applied only when base parsing found a status other than ERROR and the reply has a "data"
     * object. Each of "config", "instance" and "proximity_uuids" is handled only when present, so
     * one reply may update any subset.
     */
    public static class Result extends NetworkTask.Result {
        public M2MSvcConfig config;
        
        public Result(Context context, JSONObject json) throws JSONException {
            super(context, json);
            if(status.result==Status.ERROR) {
                return;
            }
            JSONObject jsonData = json.optJSONObject("data");
            if(jsonData==null) {
                return;
            }
            // config stays null when either early return above is taken.
            config = M2MSvcConfig.instance(context.getApplicationContext());
            
            // Configuration /////////////
            if(jsonData.has("config")) {
                JSONObject jsonConfig = jsonData.getJSONObject("config");
                // A missing key takes the default passed to optInt, and a flag is true only for
                // exactly 1: "foreground": 0 or 2 turns it off, while an absent key turns it on.
                config.setForeground(jsonConfig.optInt("foreground", 1)==1);
                config.setBackground(jsonConfig.optInt("background", 1)==1);
                config.setInStoreRangingTime(jsonConfig.optInt("instore_range_interval", 5));
                config.setSessionTime(jsonConfig.optInt("session_time", 15));
                config.setDecisionInterval(jsonConfig.optInt("decision_interval", 5));
                config.setIBeaconCooldown(jsonConfig.optInt("ibeacon_cooldown", 60));
                config.setMonitorSessionTime(jsonConfig.optInt("monitor_session_time", 10));
                config.setMonitorSleepInterval(jsonConfig.optInt("monitor_sleep_interval", 60));
                config.setInitInterval(jsonConfig.optInt("init_interval", 600));
                config.setDemoModeOn(jsonConfig.optInt("demo_mode", 0)==1);
                config.setOptInForPush(jsonConfig.optInt("local_push_optin", 1)==1);
                config.setOptInForGeofencing(jsonConfig.optInt("geofence_optin", 1)==1);
                config.setGeofencingLoggedReactions(jsonConfig.optString("geofence_logged_reactions", ""));
                config.setGeofenceLocRefreshRetries(jsonConfig.optInt("geofence_loc_refresh_retries", 3));
                
                Config geofenceConfig = Config.load(context);
                // Distance values pass through Util.convertFeetToMeters and are cast to int, so
                // any fraction of the converted value is dropped.
                geofenceConfig.highAccurThresh = (int)Util.convertFeetToMeters(jsonConfig.optDouble("geofence_highacc_dist", 650.));
                geofenceConfig.highAccurSleepSeconds = jsonConfig.optInt("geofence_highacc_sleep", 300);
                geofenceConfig.sleepSeconds = jsonConfig.optInt("geofence_normal_sleep", 300);
                geofenceConfig.stoppedDistThresh = (int)Util.convertFeetToMeters(jsonConfig.optDouble("geofence_stopped_dist", 300.));
                geofenceConfig.topOppRange = (int)Util.convertFeetToMeters(jsonConfig.optDouble("geofence_topopps_dist", 300.));
                // Unlike the other distances, this one is read with optInt, so a fractional reply
                // value is truncated before conversion.
                geofenceConfig.desiredAccuracy = (int)Util.convertFeetToMeters(jsonConfig.optInt("geofence_desired_accuracy", 100));
                // Read as doubles, then truncated: a timeout of 10.9 becomes 10.
                geofenceConfig.desiredAccuracyTimeout = (int)jsonConfig.optDouble("geofence_desired_accuracy_timeout", 10.);
                geofenceConfig.maxHighAccuracyPingCount = (int)jsonConfig.optDouble("max_high_accuracy_ping_count", 15.);
                
                // Saved only inside this branch, so geofence settings are stored only when the
                // reply includes "config".
                geofenceConfig.save();
            }
            // Device Instance ///////////
            if(jsonData.has("instance")) {
                JSONObject jsonInst = jsonData.getJSONObject("instance");
                config.setInstanceId(jsonInst.optString("id"));
                config.setInstanceIdSignature(jsonInst.optString("signature"));
            }
            // Proximity UUID's //////////
            if(jsonData.has("proximity_uuids")) {
                // The stored list is cleared and refilled in reply order, so an empty array leaves
                // no stored proximity UUIDs. A non-array value makes getJSONArray throw, and
                // onResponseSuccess wraps that.
                JSONArray jsonUuids = jsonData.getJSONArray("proximity_uuids");
                List<String> uuids = config.getProximityUuids();
                uuids.clear();
                for(int i=0,l=jsonUuids.length();i<l;i++) {
                    uuids.add(jsonUuids.getString(i));
                }
            }
        }
	}

	public PublisherInitNetTask(Request requestParams) {
		super(requestParams);
	}

    /**
     * Booleans are sent as "1" or "0". client_timestamp is whole seconds: 5999 ms gives "5".
     */
    protected HttpRequest buildHttpRequest() {
		HttpPost request = new HttpPost("https://m2m-api.acme.example/publisher/init");
		List <NameValuePair> parameters = new LinkedList<NameValuePair>();
		parameters.add(new BasicNameValuePair("uuid", requestParams.uuid));
		parameters.add(new BasicNameValuePair("uuid_type", requestParams.uuidType));
        if (requestParams.publisherId ==null) {
        }
        parameters.add(new BasicNameValuePair("pub_id", requestParams.publisherId));
        parameters.add(new BasicNameValuePair("pub_uid", requestParams.publisherUserId));
        parameters.add(new BasicNameValuePair("enable_local_push", requestParams.enablePushMessage ? "1" : "0"));
        parameters.add(new BasicNameValuePair("demo_mode", requestParams.demoModeOn ? "1" : "0"));
        parameters.add(new BasicNameValuePair("geofencing_enabled", requestParams.geofencingEnabled ? "1" : "0"));
        parameters.add(new BasicNameValuePair("m2m_rels", Constants_BuildGenerated.RELSNO));
        parameters.add(new BasicNameValuePair("app_name", requestParams.applicationName));
        parameters.add(new BasicNameValuePair("app_pkg", requestParams.packageName));
        parameters.add(new BasicNameValuePair("app_build", requestParams.versionName));
        parameters.add(new BasicNameValuePair("app_rels", requestParams.versionCode));
        parameters.add(new BasicNameValuePair("client_timestamp", String.valueOf(new Date().getTime()/1000L)));
		try {
			// If encoding fails, the error is only logged and the POST is returned without a body.
			request.setEntity(new UrlEncodedFormEntity(parameters));
		} catch (UnsupportedEncodingException e) {
	        Log.e(LOG_TAG, "Exception:", e);
		}
		return request;
	}

    /**
     * Any failure while building Result, including JSONException, becomes the task Exception.
     * handleResponse then reports it through onException and skips onSuccess listeners, and the
     * init time is stored only after parsing succeeds.
     */
    protected Result onResponseSuccess(HttpResponse response) throws NetworkTask.Exception {
        JSONObject json = readAllAsJSON(response);
        try {
        	Result result = new Result(requestParams.context, json);
        	State.setInitIntervalPreference(requestParams.context, (System.currentTimeMillis()/1000L));
        	Log.v(LOG_TAG, "Publisher Init for "+requestParams.publisherId+"  was successful ");
        	return result;
        } catch(java.lang.Exception e) {
        	throw new NetworkTask.Exception(e);
        }
    }
}

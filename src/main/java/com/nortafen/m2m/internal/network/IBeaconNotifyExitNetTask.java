/*
 * Posts an exit notice for one iBeacon, with the instance identity, a latitude and longitude, the
 * client time and one timestamp field whose key names the beacon. The key is
 * uuids[uuid][timestamp] when major and minor are both -1, and
 * ibeacon[uuid][major][minor][timestamp] otherwise. When the beacon has no timestamp (-1), the
 * device time in seconds plus the configured server time offset is sent. The reply is wrapped in a
 * Result with no further parsing.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.data.IBeacon;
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
import org.json.JSONException;
import org.json.JSONObject;

public class IBeaconNotifyExitNetTask extends NetworkTask<IBeaconNotifyExitNetTask.Request, IBeaconNotifyExitNetTask.Result> {
	
	private static final String LOG_TAG = "vendor." + IBeaconNotifyExitNetTask.class.getSimpleName();
	
	public static class Request extends NetworkTask.Request {
		
		public String instanceId;
		public String instanceIdSignature;
		
		/**
		 * The constructor sets both to 0, and a caller can overwrite them before the request is
		 * built.
		 */
		public double longitude;
		public double latitude;

		/**
		 * Read in buildHttpRequest with no null check, so it must be set.
		 */
		public IBeacon beacon;
		
		public Request(Context context, String instanceId, String instanceIdSignature, IBeacon beacon) {
			super(context);

			this.instanceId = instanceId;
			this.instanceIdSignature = instanceIdSignature;
			this.beacon = beacon;
			
			this.latitude = 0;
			this.longitude = 0;
		}
	}

	public static class Result extends NetworkTask.Result {

		public Result(Context context, JSONObject json) throws JSONException {
			super(context, json);
		}
	}

	public IBeaconNotifyExitNetTask(Request arg) {
		super(arg);
	}

	@Override
	protected HttpRequest buildHttpRequest() {
		// Here is the request
		HttpPost request = new HttpPost("https://api.service.example/i-beacon/notify-exit");
		List<NameValuePair> postParameters = new LinkedList<NameValuePair>();

		// Prepare all the required parameters.
		postParameters.add(new BasicNameValuePair("m2m_rels", Constants_BuildGenerated.RELSNO));
		postParameters.add(new BasicNameValuePair("inst_id", requestParams.instanceId));
		postParameters.add(new BasicNameValuePair("inst_sign", requestParams.instanceIdSignature));
		// String.valueOf of a double, so the default 0 is sent as "0.0".
		postParameters.add(new BasicNameValuePair("lat", String.valueOf(requestParams.latitude)));
		postParameters.add(new BasicNameValuePair("lon", String.valueOf(requestParams.longitude)));
		postParameters.add(new BasicNameValuePair("client_timestamp", String.valueOf(new Date().getTime() / 1000)));
		
		StringBuilder keyPrefix = new StringBuilder();
		M2MSvcConfig config = M2MSvcConfig.instance(requestParams.context);
		// Treated as seconds because it is added to device seconds below. For example, device time
		// 1000 s with offset 30 sends 1030.
		long server_time_offset = config.getServer_time_offset();
		
		// A beacon without major/minor is reported by its UUID only
		if(requestParams.beacon.getMajor() == -1 && requestParams.beacon.getMinor() == -1) 
		{
			keyPrefix.append("uuids").append("[").append(requestParams.beacon.getProximityUuid()).append("]");
		} 
		else
		{
			// For example, uuid U with major 5 and minor 7 gives the prefix ibeacon[U][5][7].
			keyPrefix.append("ibeacon").append("[").append(requestParams.beacon.getProximityUuid()).append("][").append(requestParams.beacon.getMajor()).append("][").append(requestParams.beacon.getMinor()).append("]");
		}
		
		String bracket = keyPrefix.toString();
		String timestamp_key = bracket + "[timestamp]";
		
		// -1 marks a missing timestamp, and any other value is sent as stored with no offset
		// added.
		if(requestParams.beacon.getTimestamp() == -1) 
		{
			postParameters.add(new BasicNameValuePair(timestamp_key, String.valueOf((System.currentTimeMillis() / 1000) + server_time_offset)));
		} 
		else
		{
			postParameters.add(new BasicNameValuePair(timestamp_key, String.valueOf(requestParams.beacon.getTimestamp())));
		}
		
		try
		{
			// An unsupported encoding is only logged, and the POST then goes out without a body.
			request.setEntity(new UrlEncodedFormEntity(postParameters));
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(LOG_TAG, "Exception:", e);
		}

		return request;
	}

	@Override
	protected Result onResponseSuccess(HttpResponse response) throws Exception {
		JSONObject json = readAllAsJSON(response);
		try
		{
			Result r = new Result(requestParams.context, json);
			// Logged only once the Result was built, and any failure before it is wrapped by the
			// catch below.
			Log.v(LOG_TAG, getClass().getSimpleName() + " request  was Successful ");
			return r;
		}
		catch (java.lang.Exception ex)
		{
			throw new Exception(ex);
		}
	}

}

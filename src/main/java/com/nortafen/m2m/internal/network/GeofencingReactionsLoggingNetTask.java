/*
 * Keeps a capped log of geofencing reactions in internal storage and uploads it to the server.
 * appendLog adds a location only when its reaction type is among the config's logged reactions,
 * and it trims the log to the 30 newest entries; countLog reports the log's size. buildHttpRequest
 * turns each entry into a JSON object with the instance identity, device id, time, user and store
 * coordinates, and accuracy and distance converted to feet. It records the entry count in
 * originalCount, which onResponseSuccess later uses to remove that many entries from the front.
 * All log access goes through static synchronized methods, so those calls share one class lock.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.geofencing.Util;
import com.nortafen.geofencing.locations.IMLocation;
import com.nortafen.geofencing.locations.IMLocationNotifier;
import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the whole stored geofencing reactions log as one JSON array. The uploaded entries are
 * removed from the stored log only after a successful response.
 */
public class GeofencingReactionsLoggingNetTask extends NetworkTask<GeofencingReactionsLoggingNetTask.Request, GeofencingReactionsLoggingNetTask.Result>
{
	private static final boolean DEBUG = false;
	private static final String TAG = "vendor." + GeofencingReactionsLoggingNetTask.class.getSimpleName();

	
	public static class Request extends NetworkTask.Request
	{
		public Request(Context context)
		{
			super(context);
			this.context = context;
		}
	}
	
	public static class Result extends NetworkTask.Result
	{
		public Result(Context context, JSONObject json) throws ActionHandlerFactoryException
		{
			super(context, json);
		}
	}

	public GeofencingReactionsLoggingNetTask(Request arg)
	{
		super(arg);
	}

	@Override
	protected HttpRequest buildHttpRequest()
	{
		// Here is the request
		HttpPost request = new HttpPost("https://api.service.example/location/debug");
		List<NameValuePair> postParameters = new LinkedList<NameValuePair>();

		// Sends the whole stored reactions log
		ArrayList<IMLocation> reactionsLog = readLog(requestParams.context);
		JSONArray reactionsJson = new JSONArray();
		Date date = new Date();
		// Kept on the task instance so that onResponseSuccess on the same instance knows how many
		// leading entries were sent.
		originalCount = reactionsLog.size();
		for (IMLocation loc : reactionsLog)
		{
			JSONObject json = new JSONObject();
			// The object is added to the array before its keys are set. If a put throws, that
			// entry's remaining keys are skipped, but the partly filled object is still sent.
			reactionsJson.put(json);
			
			// Sent below in whole seconds, so a stored time of 90,500 ms becomes 90.
			Date notificationDate = new Date(loc.getDate().getTime());
			try
			{
				// The config is looked up again for each entry, and every entry gets the same
				// instance id and signature.
				M2MSvcConfig config = M2MSvcConfig.instance(requestParams.context);
				json.put("inst_id", config.getInstanceId());
				json.put("inst_sign", config.getInstanceIdSignature());
				json.put("device_uuid", State.singleton().getDeviceUuid());
				json.put("timestamp", notificationDate.getTime() / 1000);
				json.put("reaction", loc.reaction.toString());
				json.put("userLat", loc.userLatitude);
				json.put("userLon", loc.userLongitude);
				// String.format with "%f" gives six decimals, with a point in any device locale. For
				// example, 1.5 and 2.25 give "1.500000,2.250000".
				json.put("userLatLon", String.format(Locale.US, "%f,%f", loc.userLatitude, loc.userLongitude));
				json.put("storeLat", loc.latitude);
				json.put("storeLon", loc.longitude);
				json.put("storeLatLon", String.format(Locale.US, "%f,%f", loc.latitude, loc.longitude));
				// A null accuracy or distance is sent as the feet conversion of 0.0.
				json.put("acc", Util.convertMetersToFeet(loc.accuracy != null ? loc.accuracy.doubleValue() : 0.0));
				json.put("dist", Util.convertMetersToFeet(loc.distance != null ? loc.distance.doubleValue() : 0.0));
				if (loc.getData() != null)
				{
					// The stored data is deserialized and cast to CP_Location, and only its id is
					// sent. Entries without data get no location_id key.
					json.put("location_id", ((CP_Location)InternalStorageUtility.deserializeObject(loc.getData())).id);
				}
			}
			catch (JSONException e)
			{
				Log.e(TAG, "Exception in logging call", e);
			}
		}

		
		// The whole array goes as one form field in JSON text, so an empty log sends "[]".
		postParameters.add(new BasicNameValuePair("geofencing_reactions", reactionsJson.toString()));
		postParameters.add(new BasicNameValuePair("m2m_rels", Constants_BuildGenerated.RELSNO));
		
		
		try
		{
			request.setEntity(new UrlEncodedFormEntity(postParameters));
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(TAG, "Exception:", e);
		}

		return request;
	}
	
	@Override
	protected Result onResponseSuccess(HttpResponse response) throws Exception
	{
		JSONObject json = readAllAsJSON(response);
		try
		{
			Result r = new Result(requestParams.context, json);
			
			// Only the uploaded entries are cleared, after the Result is built. If the response fails
			// or parsing throws, the entries stay stored for the next upload.
			clearLog(originalCount, requestParams.context);
			
			return r;
		}
		catch (java.lang.Exception ex)
		{
			throw new Exception(ex);
		}
	}
	
	/**
	 * Stays 0 until buildHttpRequest runs, and clearLog(0) writes every entry back.
	 */
	private int originalCount = 0;
	/**
	 * Storage name for the log, the class's canonical name, shared by every read and write here.
	 */
	private static final String LOG_NAME = GeofencingReactionsLoggingNetTask.class.getCanonicalName();
	
	/**
	 * @param location
	 * @param context
	 * @return true if logged, false if the reaction type isn't configured for logging
	 */
	public static synchronized boolean appendLog(IMLocation location, Context context)
	{

		M2MSvcConfig config = M2MSvcConfig.instance(context);

		// Only reaction types in this config list are logged, and a null list means nothing is
		// logged.
		List<IMLocationNotifier.Reaction> reactions = config.getGeofencingLoggedReactions();
		if (reactions != null && reactions.contains(location.reaction))
		{
			ArrayList<IMLocation> notificationsLog = readLog(context);
			if (notificationsLog == null)
			{
				notificationsLog = new ArrayList<IMLocation>();
			}
			notificationsLog.add(location);
			
			// Keep only the 30 most recent entries
			while (notificationsLog.size() > 30)
			{
				// Removes from the front, so the oldest entries go first. For example, adding a
				// 31st entry drops the entry at index 0.
				notificationsLog.remove(0);
			}
			
			// The whole list is rewritten on every append.
			InternalStorageUtility.writeSynchronous(context, notificationsLog, LOG_NAME);
			return true;
		}

		return false;
	}
	
	public static synchronized int countLog(Context context)
	{
		// Reads the whole stored list just to count it, and gives 0 when nothing is stored.
		ArrayList<IMLocation> notificationsLog = readLog(context);
		if (notificationsLog == null)
		{
			return 0;
		}
		else
		{
			return notificationsLog.size();
		}
	}

	private synchronized static void clearLog(int countSent, Context context)
	{
		context = context.getApplicationContext();
		ArrayList<IMLocation> notificationsLog = readLog(context);
		// Drops the first countSent entries. For example, with 12 stored and 10 sent, indices 10
		// and 11 remain. Entries appended after the upload was built sit past that index, so they
		// are kept. If fewer than countSent are stored, the list is written back unchanged.
		if(notificationsLog.size() >= countSent)
		{
			// Copies the sublist into a new ArrayList, so the written list does not depend on the
			// old one.
			notificationsLog = new ArrayList<IMLocation>(notificationsLog.subList(countSent, notificationsLog.size()));
		}
		InternalStorageUtility.writeSynchronous(context, notificationsLog, LOG_NAME);
	}

	private synchronized static ArrayList<IMLocation> readLog(Context context)
	{
		context = context.getApplicationContext();
		// Unchecked cast of whatever was stored under LOG_NAME. When nothing is stored, this
		// method returns an empty list rather than null.
		ArrayList<IMLocation> notificationsLog = (ArrayList<IMLocation>) InternalStorageUtility.readSynchronous(context, LOG_NAME);
		if(notificationsLog == null)
		{
			notificationsLog = new ArrayList<IMLocation>();
		}
		return notificationsLog;
	}
}

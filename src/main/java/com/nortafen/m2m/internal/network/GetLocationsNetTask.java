/*
 * Posts the device position and accuracy, with the instance identity and the client time, and
 * reads a list of locations back from the JSON reply. The Request constructor takes only the
 * identity, so latitude, longitude and accuracy are set on the public fields afterwards and
 * default to 0.0. The Result constructor parses data.locations into CP_Location objects.
 * onResponseSuccess builds that Result once NetworkTask hands over a successful reply.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.data.CP_Location;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

public class GetLocationsNetTask extends NetworkTask<GetLocationsNetTask.Request, GetLocationsNetTask.Result>
{
	
	private static final String LOG_TAG = "vendor." +GetLocationsNetTask.class.getSimpleName();
	
	private static final Context context = null;

	public static class Request extends NetworkTask.Request
	{
		public String instanceId;
		public String instanceIdSignature;
		
		/**
		 * Fields left unset are sent as "0.0".
		 */
		public double latitude;
		public double longitude;
		public double accuracy;

		public Request(Context context, String instanceId, String instanceIdSignature)
		{
			super(context);
			this.context = context;
			this.instanceId = instanceId;
			this.instanceIdSignature = instanceIdSignature;
		}
	}

	public static class Result extends NetworkTask.Result
	{
		/**
		 * Filled by this constructor, and it stays empty when the reply has no data.locations.
		 */
		public List<CP_Location> top_locations = new ArrayList<CP_Location>();
		public Result(Context context, JSONObject json) throws ActionHandlerFactoryException
		{
			super(context, json);
			
			
			JSONObject data = json.optJSONObject("data");
			
			
			// A missing data object or locations key leaves the list empty instead of failing.
			if (data != null && data.has("locations"))
			{
				try
				{
					JSONArray locations = data.getJSONArray("locations");
					for (int i = 0; i < locations.length(); i++)
					{
						JSONObject locationObj = locations.getJSONObject(i);
						
						// Entries without location_id are skipped with no log.
						if (locationObj.has("location_id"))
						{
							CP_Location l = new CP_Location();
							// Each key is matched by name to a CP_Location.Field and applied to l
							// as a string. A missing chain_name, lat or lon makes getString throw
							// JSONException.
							CP_Location.Field.valueOf("location_id").apply(locationObj.getString("location_id"), l);
							CP_Location.Field.valueOf("chain_name").apply(locationObj.getString("chain_name"), l);
							CP_Location.Field.valueOf("lat").apply(locationObj.getString("lat"), l);
							CP_Location.Field.valueOf("lon").apply(locationObj.getString("lon"), l);
							
							
							// An entry is added only after all four fields were applied.
							top_locations.add(l);
						}
					}
				}
				catch (JSONException e)
				{
					// A JSONException ends the loop. Entries parsed before it stay in
					// top_locations, later ones are not read, and the Result is still returned.
					e.printStackTrace();
				}
			}
		}
	}

	public GetLocationsNetTask(Request arg)
	{
		super(arg);
	}

	@Override
	protected HttpRequest buildHttpRequest()
	{
		// Here is the request
		HttpPost request = new HttpPost("https://api.service.example/location/loc");
		List<NameValuePair> postParameters = new LinkedList<NameValuePair>();

		// Prepare all the required parameters.
		postParameters.add(new BasicNameValuePair("inst_id", requestParams.instanceId));
		postParameters.add(new BasicNameValuePair("inst_sign", requestParams.instanceIdSignature));
		// Double.toString turns 51.5 into "51.5", and values below 0.001, such as 0.0001, come out
		// in exponent form as "1.0E-4".
		postParameters.add(new BasicNameValuePair("lat", Double.toString(requestParams.latitude)));
		postParameters.add(new BasicNameValuePair("lon", Double.toString(requestParams.longitude)));
		postParameters.add(new BasicNameValuePair("accuracy", Double.toString(requestParams.accuracy)));
		postParameters.add(new BasicNameValuePair("client_timestamp", String.valueOf(new Date().getTime() / 1000)));
		postParameters.add(new BasicNameValuePair("m2m_rels", Constants_BuildGenerated.RELSNO));

		try
		{
			request.setEntity(new UrlEncodedFormEntity(postParameters));
		}
		catch (UnsupportedEncodingException e)
		{
			// This one logs under a fixed "EXCEPTION" tag, and the POST goes out without a body.
			Log.e("EXCEPTION", "Exception:", e);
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
			// Logged only once the Result was built without throwing.
			Log.v(LOG_TAG, " Locations request for Geofence was successful");
			return r;
		}
		catch (java.lang.Exception ex)
		{
			throw new Exception(ex);
		}
	}
}

/*
 * Sends one device log entry, a type string and a data string tied to an instance id and
 * signature, as a URL-encoded POST. The JSON reply is wrapped in a Result with no further parsing.
 * The Request constructor fills every field, buildHttpRequest turns them into form pairs, and
 * NetworkTask calls onResponseSuccess only for a successful reply.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DeviceLogEntryNetTask extends NetworkTask<DeviceLogEntryNetTask.Request, DeviceLogEntryNetTask.Result>
{
	private static final boolean DEBUG = false;
	private static final String TAG = "vendor." + DeviceLogEntryNetTask.class.getSimpleName(); 
	
	/**
	 * Known value for the type field, and the two DATA_BLE constants below are known values for
	 * data.
	 */
	public static final String TYPE_BLE = "ble";

	public static final String DATA_BLE_RESTORED = "restored";
	public static final String DATA_BLE_UNOBTAINABLE = "unobtainable";
	
	
	public static class Request extends NetworkTask.Request
	{
		public String instanceId;
		public String instanceSignature;
		public String type;
		public String data;
		
		/**
		 * All four strings go into the form as given, and this file does not filter out null
		 * values.
		 */
		public Request(Context context, String inst_id, String inst_sign, String type, String data)
		{
			super(context);
			this.context = context;
			
			this.instanceId = inst_id;
			this.instanceSignature = inst_sign;
			this.type = type;
			this.data = data;
		}
	}
	
	public static class Result extends NetworkTask.Result
	{
		public Result(Context context, JSONObject json) throws ActionHandlerFactoryException
		{
			super(context, json);
		}
	}

	public DeviceLogEntryNetTask(Request arg)
	{
		super(arg);
	}

	@Override
	protected HttpRequest buildHttpRequest()
	{
		// Here is the request
		HttpPost request = new HttpPost("https://api.service.example/device-log/entry");
		List<NameValuePair> postParameters = new LinkedList<NameValuePair>();

		// Prepare all the required parameters.
		postParameters.add(new BasicNameValuePair("inst_id", requestParams.instanceId));
		postParameters.add(new BasicNameValuePair("inst_sign", requestParams.instanceSignature));
		postParameters.add(new BasicNameValuePair("type", requestParams.type));
		postParameters.add(new BasicNameValuePair("data", requestParams.data));
		// The build constant is appended last, after the entry fields.
		postParameters.add(new BasicNameValuePair("m2m_rels", Constants_BuildGenerated.RELSNO));
		
		try
		{
			// An unsupported encoding is only logged, and the POST then goes out without a body.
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
			// This Result reads nothing of its own and only hands the JSON to the
			// NetworkTask.Result constructor.
			Result r = new Result(requestParams.context, json);
			return r;
		}
		catch (java.lang.Exception ex)
		{
			// A failure while building the Result is rethrown wrapped in a new Exception.
			throw new Exception(ex);
		}
	}
}

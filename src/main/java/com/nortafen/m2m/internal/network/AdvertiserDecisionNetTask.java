/*
 * Posts one instance's identity, three on/off flags, the client time in seconds and optional
 * keywords as a URL-encoded form, and turns the JSON reply into a Result. NetworkTask drives the
 * flow: buildHttpRequest supplies the POST from requestParams, and onResponseSuccess parses the
 * reply. Before the Result is built, the reply's data.fields object is stored in the shared State
 * singleton as action-handler replacement fields. A reply without that object clears them to null,
 * so fields from an earlier reply do not carry over.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;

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
import org.json.JSONObject;

public class AdvertiserDecisionNetTask extends NetworkTask<AdvertiserDecisionNetTask.Request, AdvertiserDecisionNetTask.Result>
{
	private static final String LOG_TAG = "vendor." + AdvertiserDecisionNetTask.class.getSimpleName();
	
	public static class Request extends NetworkTask.Request
	{
		/**
		 * Sent as given as inst_id and inst_sign, with no null check in this file.
		 */
		public String instanceId;
		public String instanceIdSignature;
		
		/**
		 * Each flag goes into the form as "1" when true and "0" when false.
		 */
		public boolean advertiserPush;
		public boolean publisherPush;
		public boolean publisherLink;

		/**
		 * Added as the keywords field only when non-null, and passed as text without being parsed
		 * here.
		 */
		public String jsonKeyWords;
		
		
		public Request(Context context)
		{
			super(context);
		}
	}
	
	public static class Result extends NetworkTask.Result
	{
		/**
		 * Starts as an empty list, and no code in this file adds to it.
		 */
		public List<ActionHandler> handlers = new LinkedList<ActionHandler>();
		
		public Result(Context context, JSONObject json) throws ActionHandlerFactoryException
		{
			super(context, json);
		}
	}

	public AdvertiserDecisionNetTask(Request arg)
	{
		super(arg);
	}

	@Override
	protected HttpRequest buildHttpRequest()
	{
		// Here is the request
		HttpPost request = new HttpPost("https://api.service.example/advertiser/decision");
		List<NameValuePair> postParameters = new LinkedList<NameValuePair>();

		// Prepare all the required parameters.
		postParameters.add(new BasicNameValuePair("inst_id", requestParams.instanceId));
		postParameters.add(new BasicNameValuePair("inst_sign", requestParams.instanceIdSignature));
		postParameters.add(new BasicNameValuePair("ad_push", String.valueOf(requestParams.advertiserPush ? 1 : 0)));
		postParameters.add(new BasicNameValuePair("pub_push", String.valueOf(requestParams.publisherPush ? 1 : 0)));
		postParameters.add(new BasicNameValuePair("pub_link", String.valueOf(requestParams.publisherLink ? 1 : 0)));
		// Milliseconds divided by 1000 and truncated, so 1,234,999 ms is sent as "1234".
		postParameters.add(new BasicNameValuePair("client_timestamp", String.valueOf(new Date().getTime() / 1000) ));
		if (requestParams.jsonKeyWords != null)
		{
			postParameters.add(new BasicNameValuePair("keywords", requestParams.jsonKeyWords));
		}

		postParameters.add(new BasicNameValuePair("m2m_rels", Constants_BuildGenerated.RELSNO));
		
		try
		{
			// If the encoding is unsupported, the error is only logged and the POST is returned
			// without a body.
			request.setEntity(new UrlEncodedFormEntity(postParameters));
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(LOG_TAG, "Exception:", e);
		}

		return request;
	}
	
	@Override
	protected Result onResponseSuccess(HttpResponse response) throws Exception
	{
		JSONObject json = readAllAsJSON(response);
		try
		{
			JSONObject data = json.optJSONObject("data");
			// Either data or its fields key may be missing, and both cases clear the stored
			// fields. A fields value that is not a JSON object makes the cast throw, and the catch
			// below wraps that.
			if (data != null && data.has("fields"))
			{
				JSONObject fields = (JSONObject)data.get("fields");
				if (fields != null)
				{
					State.singleton().setActionHandlerReplacementFields(fields);
				}
				else
				{
					State.singleton().setActionHandlerReplacementFields(null);
				}
			}
			else
			{
				State.singleton().setActionHandlerReplacementFields(null);
			}
			
			// Built only after the State update, so the replacement fields are already set while
			// the Result is constructed.
			Result r = new Result(requestParams.context, json);
			return r;
		}
		catch (java.lang.Exception ex)
		{
			// Any failure here, including one from the Result constructor, is rethrown wrapped in
			// a new Exception.
			throw new Exception(ex);
		}
	}
}

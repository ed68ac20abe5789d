/*
 * Sends a transition between two IBeaconConsumerService states as a form POST, together with the
 * device UUID and the instance id and signature. The reply is parsed only by the base Result. Its
 * status therefore decides whether returned actions run, and nothing else from the reply is
 * stored.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.internal.IBeaconConsumerService;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;

import java.io.UnsupportedEncodingException;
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

public class QaStateChangeNetTask extends NetworkTask<QaStateChangeNetTask.Request, QaStateChangeNetTask.Result> {
	private static final String LOG_TAG = "acme."+QaStateChangeNetTask.class.getSimpleName();

	public static class Request extends NetworkTask.Request {
	    
	    public String uuid;
	    public String instanceId;
	    public String instanceIdSignature;
	    public IBeaconConsumerService.State lastState;
	    public IBeaconConsumerService.State newState;
	    
	    /**
	     * The UUID is read from State when the Request is built, not when the request is sent.
	     */
	    public Request(Context context, String instanceId, String instanceIdSignature, IBeaconConsumerService.State lastState, IBeaconConsumerService.State newState) {
	    	super(context);
	    	this.instanceId = instanceId;
	        this.instanceIdSignature = instanceIdSignature;
	        this.lastState = lastState;
	        this.newState = newState;
	        this.uuid = State.singleton().getDeviceUuid();
	    }
	}

    public static class Result extends NetworkTask.Result {
        public Result(Context context, JSONObject json) throws JSONException {
            super(context, json);
        }
	}

	public QaStateChangeNetTask(Request requestParams) {
		super(requestParams);
	}

    protected HttpRequest buildHttpRequest() {
		HttpPost request = new HttpPost("https://m2m-api.acme.example/qa/state-change");
		List <NameValuePair> parameters = new LinkedList<NameValuePair>();
		// Appending "" turns a null field into the text "null" and each state into its toString()
		// text, so every parameter has a non-null value.
		parameters.add(new BasicNameValuePair("uuid", requestParams.uuid+""));
		parameters.add(new BasicNameValuePair("inst_id", requestParams.instanceId+""));
        parameters.add(new BasicNameValuePair("inst_sign", requestParams.instanceIdSignature+""));
        parameters.add(new BasicNameValuePair("newState", (requestParams.newState)+""));
        parameters.add(new BasicNameValuePair("lastState", (requestParams.lastState)+""));

        Log.v(LOG_TAG,"QaStateChangeNetTask Parms - "+ parameters);
        
		try {
			// An encoding failure is only logged, and the request is returned without a body.
			request.setEntity(new UrlEncodedFormEntity(parameters));
		} catch (UnsupportedEncodingException e) {
	        Log.e(LOG_TAG, "Exception:", e);
		}
		return request;
	}

    /**
     * A parse failure becomes the task Exception, so onException listeners hear of it instead of
     * onSuccess listeners.
     */
    protected Result onResponseSuccess(HttpResponse response) throws NetworkTask.Exception {
        JSONObject json = readAllAsJSON(response);
        try {
        	Result result = new Result(requestParams.context, json);
        	return result;
        } catch(java.lang.Exception e) {
        	throw new NetworkTask.Exception(e);
        }
    }
}

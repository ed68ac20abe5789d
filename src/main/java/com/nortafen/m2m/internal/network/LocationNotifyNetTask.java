/*
 * Builds a form-encoded POST reporting the device position with instance id, signature, accuracy
 * and client time, to the notify path or the exit path. buildHttpRequest adds the shared fields,
 * calls appendAdditional, and only then adds m2m_rels, so hook fields come before it. On success a
 * notify, but not an exit, arms the geofence exit flag before the JSON body is parsed into a
 * Result. Parse failures come back as NetworkTask.Exception.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.geofence.GeofencingBroadcastReceiver;
import com.nortafen.m2m.internal.Log;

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

public class LocationNotifyNetTask
        extends NetworkTask<LocationNotifyNetTask.Request, LocationNotifyNetTask.Result> {

    private static final String LOG_TAG =
            "m2m." + LocationNotifyNetTask.class.getSimpleName();

    /**
     * Public and initially the notify path; only setApiEndPoint restricts what it is set to.
     */
    public String apiEndPoint = Constants_BuildGenerated.LOCATION_NOTIFY_PATH;

    /**
     * Only the notify and exit path constants pass; anything else, null included, throws
     * UnsupportedOperationException with the path unchanged.
     */
    protected void setApiEndPoint(String constantsApiEndpointPath) {
        if (Constants_BuildGenerated.LOCATION_NOTIFY_PATH.equals(constantsApiEndpointPath)
                || Constants_BuildGenerated.LOCATION_NOTIFYEXIT_PATH.equals(constantsApiEndpointPath)) {
            this.apiEndPoint = constantsApiEndpointPath;
        } else {
            throw new UnsupportedOperationException("The end-point "
                    + constantsApiEndpointPath + " is not supported by this task.");
        }
    }

    public LocationNotifyNetTask(Request requestParams) {
        super(requestParams);
    }

    @Override
    protected HttpRequest buildHttpRequest() {
        // The URL is taken from apiEndPoint when the request is built, so a subclass constructor's
        // path choice is honoured.
        final HttpPost request =
                new HttpPost("https://m2m-api.example" + apiEndPoint);

        final List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
        // Add your data
        nameValuePairs.add(new BasicNameValuePair(
                "inst_id", requestParams.instanceId));
        nameValuePairs.add(new BasicNameValuePair(
                "inst_sign", requestParams.instanceIdSignature));
        nameValuePairs.add(new BasicNameValuePair(
                "lat", String.valueOf(requestParams.latitude)));
        nameValuePairs.add(new BasicNameValuePair(
                "lon", String.valueOf(requestParams.longitude)));
        // Accuracy is never assigned by the Request constructor, so it is sent as 0.0 unless the
        // caller sets it.
        nameValuePairs.add(new BasicNameValuePair(
                "acc", String.valueOf(requestParams.accuracy)));
        nameValuePairs.add(new BasicNameValuePair(
                "client_timestamp",
                String.valueOf(new Date().getTime() / 1000)));



        // Hook fields land after client_timestamp and before m2m_rels.
        appendAdditional(nameValuePairs);

        nameValuePairs.add(new BasicNameValuePair(
                "m2m_rels", Constants_BuildGenerated.RELSNO));
        // An encoding failure is only logged; the POST is then returned with no body.
        try {
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        }
        catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Exception:", e);
        }

        return request;
    }

    /**
     * Adds location_id from the request; for an exit request that value is null.
     */
    protected void appendAdditional(List<NameValuePair> nameValuePairs) {

        nameValuePairs.add(new BasicNameValuePair(
                "location_id", requestParams.locationId));
    }

    @Override
    protected LocationNotifyNetTask.Result onResponseSuccess(HttpResponse response)
            throws NetworkTask.Exception {

        // Set before parsing, so it stays set even if the response cannot be turned into a Result.
        // Only a notify arms the exit; the exit's own answer doesn't.
        if (!(this instanceof LocationNotifyExitNetTask)) {
            GeofencingBroadcastReceiver.setShouldSendNotifyExit(true);
        }

        // The parsed body goes straight into Result; any failure there is rethrown as
        // NetworkTask.Exception.
        final JSONObject responseJson = readAllAsJSON(response);
        final LocationNotifyNetTask.Result result;
        try {
            result = new LocationNotifyNetTask.Result(requestParams.context, responseJson);
            Log.v(LOG_TAG, this.getClass().getSimpleName() + " request " +
                "was successful ");
        }
        catch (java.lang.Exception e) {
            throw new NetworkTask.Exception(e);
        }

        return result;
    }

    /**
     * Plain holder of the posted values; fields are public so callers fill position and accuracy
     * after construction.
     */
    public static class Request extends NetworkTask.Request {

        public String instanceId;
        public String instanceIdSignature;
        public double latitude;
        public double longitude;
        /**
         * Not set in the constructor, so it keeps the Java default of 0.0.
         */
        public double accuracy;
        public String locationId;

        public Request(
                Context context, String instanceId, String instanceIdSignature, String locationId) {
            super(context);
            this.instanceId = instanceId;
            this.instanceIdSignature = instanceIdSignature;
            this.latitude = 0.0;
            this.longitude = 0.0;
            this.locationId = locationId;
        }

    }

    /**
     * Adds nothing to NetworkTask.Result beyond fixing its type for this task.
     */
    public static class Result extends NetworkTask.Result {
        public Result(Context context, JSONObject responseJson) throws JSONException {
            super(context, responseJson);
        }
    }



}

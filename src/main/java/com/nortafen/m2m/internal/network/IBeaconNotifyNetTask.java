/*
 * Builds the form-encoded POST that reports iBeacon sightings, either one beacon or a list,
 * together with the instance id, its signature, a position and the client clock. buildHttpRequest
 * writes the shared fields first. It then builds a key prefix per beacon from its UUID, major and
 * minor, and writes a signal and a timestamp under that prefix. Two empty hooks, extendKeyPrefix
 * and extendPostParameters, let a subclass lengthen the prefix or add fields per beacon. A
 * successful response arms the geofence exit flag and is parsed into a Result.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.geofence.GeofencingBroadcastReceiver;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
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

public class IBeaconNotifyNetTask
        extends NetworkTask<IBeaconNotifyNetTask.Request, IBeaconNotifyNetTask.Result> {

    private static final String LOG_TAG =
            "m2m." + IBeaconNotifyNetTask.class.getSimpleName();

    /**
     * Path appended to the fixed host; starts as the notify path and can only be changed through
     * setApiEndPoint.
     */
    protected String apiEndPoint = Constants_BuildGenerated.IBEACON_NOTIFY_PATH;

    /**
     * Accepts only the notify and notify-wild path constants; any other value, null included,
     * throws UnsupportedOperationException and leaves apiEndPoint unchanged.
     */
    protected void setApiEndPoint(String constantsApiEndpointPath) {
        if (Constants_BuildGenerated.IBEACON_NOTIFY_PATH.equals(constantsApiEndpointPath)
                || Constants_BuildGenerated.IBEACON_NOTIFYWILD_PATH.equals(constantsApiEndpointPath)) {
            this.apiEndPoint = constantsApiEndpointPath;
        } else {
            throw new UnsupportedOperationException("The end-point "
                    + constantsApiEndpointPath + " is not supported by this "
                    + this.getClass().getSimpleName() + ".");
        }
    }

    public IBeaconNotifyNetTask(IBeaconNotifyNetTask.Request requestParams) {
        super(requestParams);
    }

    @Override
    protected HttpRequest buildHttpRequest() {
        // The URL is read from apiEndPoint at build time, so a path set in a subclass constructor
        // is the one used.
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
        nameValuePairs.add(new BasicNameValuePair(
                "m2m_rels", Constants_BuildGenerated.RELSNO));
        // Device clock in whole seconds; unlike a missing beacon timestamp below, no server offset
        // is added. For example 5,999 ms gives 5.
        nameValuePairs.add(new BasicNameValuePair(
                "client_timestamp",
                String.valueOf(new Date().getTime() / 1000)));

        // A set single beacon wins and the list is ignored; with both null only the shared fields
        // are posted.
        if (requestParams.beacon != null) {

            // Beacon with UUID u, major 7 and minor 3 gives the prefix ibeacon[u][7][3].
            StringBuilder beaconKeyPrefix = new StringBuilder();

            beaconKeyPrefix.append("ibeacon");
            beaconKeyPrefix.append('[');
            beaconKeyPrefix.append(requestParams.beacon.getProximityUuid());
            beaconKeyPrefix.append(']');
            beaconKeyPrefix.append('[');
            beaconKeyPrefix.append(requestParams.beacon.getMajor());
            beaconKeyPrefix.append(']');
            beaconKeyPrefix.append('[');
            beaconKeyPrefix.append(requestParams.beacon.getMinor());
            beaconKeyPrefix.append(']');

            // Called for wild call to fill in the MAC adr [key]
            extendKeyPrefix(nameValuePairs, beaconKeyPrefix, requestParams.beacon);

            // The prefix is fixed only after the hook runs, so text the hook appends is part of
            // every key below.
            String keyPrefix = beaconKeyPrefix.toString();

            // The config is read only to get the server time offset, which is used just when the
            // beacon has no recorded timestamp.
            M2MSvcConfig conf = M2MSvcConfig.instance(requestParams.context);
            long serverTimeOffset = conf.getServer_time_offset();

            // With prefix ibeacon[u][7][3] this key is ibeacon[u][7][3][signal].
            String key = keyPrefix + "[signal]";
            nameValuePairs.add(new BasicNameValuePair(
                    key, String.valueOf(requestParams.beacon.getRssi())));
            key = keyPrefix + "[timestamp]";
            // A recorded sighting time is sent as is. With none recorded (-1), a clock of 5,000 ms
            // and a stored server offset of 30 give 5 + 30 = 35 seconds.
            if (requestParams.beacon.getTimestamp() == -1L) {
                nameValuePairs.add(new BasicNameValuePair(
                        key, String.valueOf((System.currentTimeMillis() / 1000) + serverTimeOffset)));
            } else {
                nameValuePairs.add(new BasicNameValuePair(
                        key, String.valueOf(requestParams.beacon.getTimestamp())));
            }

            // Called for wild call to fill in the [tx] and [mac] under this i-beacon
            extendPostParameters(nameValuePairs, keyPrefix, requestParams.beacon);
        }
        else if (requestParams.ibeacons != null) {

            // Same per-beacon steps as the single beacon branch, repeated in list order, so each
            // beacon gets its own set of keyed fields in the one form.
            for (IBeacon ibeacon : requestParams.ibeacons) {

                StringBuilder beaconKeyPrefix = new StringBuilder();

                beaconKeyPrefix.append("ibeacon");
                beaconKeyPrefix.append('[');
                beaconKeyPrefix.append(ibeacon.getProximityUuid());
                beaconKeyPrefix.append(']');
                beaconKeyPrefix.append('[');
                beaconKeyPrefix.append(ibeacon.getMajor());
                beaconKeyPrefix.append(']');
                beaconKeyPrefix.append('[');
                beaconKeyPrefix.append(ibeacon.getMinor());
                beaconKeyPrefix.append(']');

                // Called for wild call to fill in the MAC adr [key]
                extendKeyPrefix(nameValuePairs, beaconKeyPrefix, ibeacon);

                String keyPrefix = beaconKeyPrefix.toString();

                // Config and offset are fetched again for each beacon in the list.
                M2MSvcConfig conf = M2MSvcConfig.instance(requestParams.context);
                long serverTimeOffset = conf.getServer_time_offset();

                String key = keyPrefix + "[signal]";
                nameValuePairs.add(new BasicNameValuePair(
                        key, String.valueOf(ibeacon.getRssi())));
                key = keyPrefix + "[timestamp]";
                // Same rule as above: -1 means no recorded time, so device seconds plus the server
                // offset are sent instead.
                if (ibeacon.getTimestamp() == -1L) {
                    nameValuePairs.add(new BasicNameValuePair(
                            key, String.valueOf((System.currentTimeMillis() / 1000) + serverTimeOffset)));
                } else {
                    nameValuePairs.add(new BasicNameValuePair(
                            key, String.valueOf(ibeacon.getTimestamp())));
                }

                // Called for wild call to fill in the [tx] and [mac] under this i-beacon
                extendPostParameters(nameValuePairs, keyPrefix, ibeacon);
            }
        }

        // If the form cannot be encoded the error is only logged, and the POST is returned without
        // a body.
        try {
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        }
        catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Exception:", e);
        }

        return request;
    }

    /**
     * Hook run before the prefix is turned into a string; whatever it appends to the builder
     * becomes part of that beacon's keys. Does nothing here.
     */
    protected void extendKeyPrefix(List<NameValuePair> nameValuePairs,
                                   StringBuilder keyPrefix, IBeacon beacon) {

    }

    /**
     * Hook run after signal and timestamp, with the finished prefix, so a subclass can add more
     * fields for the same beacon. Adds nothing here.
     */
    protected void extendPostParameters(List<NameValuePair> nameValuePairs,
                                        String keyPrefix, IBeacon beacon) {

    }

    @Override
    protected IBeaconNotifyNetTask.Result onResponseSuccess(HttpResponse response) throws NetworkTask.Exception {

        // Set before the body is read, so it stays set even if parsing fails; unlike the location
        // task, no subclass check is made here.
        GeofencingBroadcastReceiver.setShouldSendNotifyExit(true);

        final JSONObject responseJson = readAllAsJSON(response);
        final IBeaconNotifyNetTask.Result result;
        try {
            // Any exception while building the Result is wrapped, so callers see only
            // NetworkTask.Exception.
            result = new IBeaconNotifyNetTask.Result(requestParams.context, responseJson);
            Log.v(LOG_TAG, this.getClass().getSimpleName() + " request " + " was Successful ");
        }
        catch (java.lang.Exception e) {
            throw new NetworkTask.Exception(e);
        }

        return result;
    }

    public static class Request extends NetworkTask.Request {

        public String instanceId;
        public String instanceIdSignature;
        public double latitude;
        public double longitude;
        /**
         * Not set by the constructor, so it stays null unless a caller assigns it; when assigned
         * it overrides ibeacons.
         */
        public IBeacon beacon;
        public List<IBeacon> ibeacons;

        /**
         * Stores new IBeacon(beacon) for each element in a fresh LinkedList rather than keeping
         * the caller's collection. A null collection throws NullPointerException in the loop; an
         * empty one leaves no beacon fields.
         */
        public Request(Context context, String instanceId, String instanceIdSignature,
                       Collection<IBeacon> ibeacons) {
            super(context);
            this.instanceId = instanceId;
            this.instanceIdSignature = instanceIdSignature;
            // Position starts at 0.0, 0.0, which is what gets posted unless the caller sets
            // latitude and longitude.
            this.latitude = 0.0;
            this.longitude = 0.0;

            this.ibeacons = new LinkedList<IBeacon>();
            for (IBeacon beacon : ibeacons) {
                this.ibeacons.add(new IBeacon(beacon));
            }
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

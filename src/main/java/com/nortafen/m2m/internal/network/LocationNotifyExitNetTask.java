/*
 * Sends a location notify to the exit path. Its request passes a null location id, and the
 * parent's response handling skips arming the geofence exit flag for this type.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.data.Constants_BuildGenerated;

public class LocationNotifyExitNetTask extends LocationNotifyNetTask {

    public LocationNotifyExitNetTask(Request requestParams) {
        super(requestParams);
        setApiEndPoint(Constants_BuildGenerated.LOCATION_NOTIFYEXIT_PATH);
    }

    public static class Request extends LocationNotifyNetTask.Request {

        public Request(Context context, String instanceId, String instanceIdSignature) {
            // Location id is null for an exit, but appendAdditional still adds the location_id
            // pair.
            super(context, instanceId, instanceIdSignature, null);
        }

    }
}

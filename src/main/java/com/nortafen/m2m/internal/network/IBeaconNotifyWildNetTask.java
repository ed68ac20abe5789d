/*
 * Sends the same iBeacon report to the notify-wild path, with each beacon also identified by its
 * MAC address. The MAC becomes a fourth key segment, and tx power and MAC are added as fields
 * under each beacon.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.data.IBeacon;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class IBeaconNotifyWildNetTask extends IBeaconNotifyNetTask {

    private static final String LOG_TAG =
            "m2m." + IBeaconNotifyWildNetTask.class.getSimpleName();

    public IBeaconNotifyWildNetTask(Request requestParams) {
        super(requestParams);
        // Runs after the parent constructor, and the URL is built later in buildHttpRequest, so
        // the wild path is used.
        setApiEndPoint(Constants_BuildGenerated.IBEACON_NOTIFYWILD_PATH);
    }

    @Override
    protected void extendKeyPrefix(List<NameValuePair> nameValuePairs,
                                   StringBuilder keyPrefix, IBeacon beacon) {
        // For MAC m the prefix ibeacon[u][7][3] becomes ibeacon[u][7][3][m], and signal and
        // timestamp keys follow it.
        keyPrefix.append('[');
        keyPrefix.append(beacon.getMacAddress());
        keyPrefix.append(']');
    }

    @Override
    protected void extendPostParameters(List<NameValuePair> nameValuePairs,
                                        String keyPrefix, IBeacon beacon) {
        String key;
        key = keyPrefix + "[tx]";
        nameValuePairs.add(new BasicNameValuePair(
                key, String.valueOf(beacon.getTxPower())));
        key = keyPrefix + "[mac]";
        nameValuePairs.add(new BasicNameValuePair(
                key, String.valueOf(beacon.getMacAddress())));
    }

}

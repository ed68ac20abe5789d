/*
 * Fixed settings for reaching the M2M server: the scheme and host names, the endpoint paths, a
 * release value, an environment label and two debug flags. All are static final constants with no
 * logic.
 */
package com.nortafen.m2m.data;

public class Constants_BuildGenerated {

    /**
     * The scheme already ends in its "://" separator and every path below begins with "/", so a
     * host fits between them with no separator added.
     */
    public static final String API_SCHEME = "https://";

    public static final String API_HOST = "m2m-api.example";

    public static final String API_HOST_FOR_X509VERIFIER = "verifier.example";

    public static final String RELSNO = "223";

    public static final String ENV = "PROD";

    public static final String PUBLISHER_INIT_PATH = "/publisher/init";

    public static final String DEVICELOG_ENTRY_PATH = "/device-log/entry";

    /**
     * The beacon notify paths come in entry, exit and wild forms under one prefix; the location
     * paths below follow the same notify and notify-exit pattern.
     */
    public static final String IBEACON_NOTIFY_PATH = "/i-beacon/notify";
    public static final String IBEACON_NOTIFYEXIT_PATH = "/i-beacon/notify-exit";
    public static final String IBEACON_NOTIFYWILD_PATH = "/i-beacon/notify-wild";

    public static final String LOCATION_NOTIFY_PATH = "/location/notify";
    public static final String LOCATION_NOTIFYEXIT_PATH = "/location/notify-exit";

    public static final String GEOFENCE_GETLOCATIONS_PATH = "/location/loc";
    public static final String GEOFENCE_LOGGING_REACTIONS_PATH = "/location/debug";

    public static final String QA_STATE_CHANGE_PATH = "/qa/state-change";

    public static final String ADVERTISER_DECISION_PATH = "/advertiser/decision";

    public static final boolean DEBUG_LOGGING = false;
    public static final boolean DEBUG_NOTIFS = false;
}

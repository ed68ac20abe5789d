/*
 * Receives signed location-fix broadcasts from the geofencing service and decides what each fix
 * triggers: an immediate top-locations fetch on the first round, a throttled refresh of those
 * locations, a one-shot notify-exit request, or a notify request for the geofence the fix carries.
 * A successful notify chains into an advertiser decision request, delayed by the configured
 * decision interval. A successful locations fetch records its time, broadcasts the locations back
 * to this package's receivers and restarts LocationFixService if the user has opted in. Static
 * fields hold state shared across receiver instances, and the refresh retry counter lives in the
 * State singleton, where -1 means no refresh is pending.
 */
package com.nortafen.m2m.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.nortafen.geofencing.Constants;
import com.nortafen.geofencing.Util;
import com.nortafen.geofencing.locations.IMLocation;
import com.nortafen.geofencing.locations.IMLocationNotifier;
import com.nortafen.geofencing.locations.LocationFixService;
import com.nortafen.m2m.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;
import com.nortafen.m2m.internal.network.AdvertisingDecisionListener;
import com.nortafen.m2m.internal.network.GeofencingReactionsLoggingNetTask;
import com.nortafen.m2m.internal.network.GetLocationsNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyExitNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyNetTask;
import com.nortafen.m2m.internal.network.NetworkTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;

public class GeofencingBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "inmarket.GeofBRcvr";
    /**
     * Passed only to the AdvertisingDecisionListener built below, which handles every advertiser
     * decision result.
     */
    private static final int NOTIFICATION_ID = 926345543; 

    /**
     * Gates the debug logging, the reaction-log uploads in sendToLog and the toasts. It starts
     * false and nothing in this class changes it.
     */
    private static boolean DEV_BUILD = false;

    // When set, every location fix is treated as a notification.
    private static boolean NOTIFY_EACH_TIME = false;

    /**
     * Wall-clock milliseconds of the last successful GetLocations response. Its starting value of
     * 0 keeps the 60-second guard from blocking the first refresh.
     */
    private static long lastSuccessfulLocationsRequest = 0L;
    private static IMLocationNotifier.Reaction lastReaction = null;
    /**
     * A one-shot flag, set from outside through the setter below. notifyExit clears it, so each
     * set allows at most one exit request.
     */
    private static Boolean shouldSendNotifyExit = false;

    public static void setShouldSendNotifyExit(boolean should) {
        shouldSendNotifyExit = should;
    }

    /**
     * Acts only when the notify response carries a status equal to OK; a missing status or any
     * other value leaves nothing scheduled.
     */
    private static final NetworkTask.Listener<LocationNotifyNetTask.Request, LocationNotifyNetTask.Result> locationNotifyListener
            = new NetworkTask.Listener<LocationNotifyNetTask.Request, LocationNotifyNetTask.Result>() {

        @Override
        public void onSuccess(HttpResponse response,
                              LocationNotifyNetTask.Request params,
                              LocationNotifyNetTask.Result result) {
            super.onSuccess(response, params, result);

            if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "entering GeofencingBroadcastReceiver$Listener::onSuccess()");
            }

            if(result.status != null && result.status.result == NetworkTask.Result.Status.OK) {

                if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "in GeofencingBroadcastReceiver$Listener::onSuccess(), result status was OK");
                }
                final M2MSvcConfig serviceConfig;
                try {
                    serviceConfig = M2MSvcConfig.instance(params.context.getApplicationContext());
                    AdvertiserDecisionNetTask.Request decRequest = new AdvertiserDecisionNetTask.Request(params.context);

                    decRequest.instanceId = serviceConfig.getInstanceId();
                    decRequest.instanceIdSignature = serviceConfig.getInstanceIdSignature();
                    // These request fields record only whether a publisher link or notify title is
                    // set in State, not their values.
                    decRequest.publisherLink = State.singleton().getPublisherLink() != null;
                    decRequest.publisherPush = State.singleton().getPublisherNotifyTitle() != null;
                    decRequest.advertiserPush = State.singleton().isAdNotify();
                    AdvertiserDecisionNetTask advertiserDecisionTask = new AdvertiserDecisionNetTask(decRequest);
                    advertiserDecisionTask.addListener(advertiserDecisionListener);

                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "in GeofencingBroadcastReceiver$Listener::onSuccess(), scheduling AdvertiserDecisionNetTask in " + serviceConfig.getDecisionInterval() + " seconds");
                    }

                    // the decision request is delayed by the configured decision interval.
                    ExecutorUtil.executeTask(advertiserDecisionTask, serviceConfig.getDecisionInterval());
                } catch (Exception ex) {
                    // If building or scheduling the decision request throws, the error is only
                    // logged and no decision request is made for this notify.
                    Log.e(LOG_TAG, "Exception", ex);
                }

                if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "leaving GeofencingBroadcastReceiver$Listener::onSuccess()");
                }
            }
        }

    };

    /**
     * Listener for the results of advertiser decision requests.
     */
    private static final NetworkTask.Listener<AdvertiserDecisionNetTask.Request, AdvertiserDecisionNetTask.Result> advertiserDecisionListener
            = new AdvertisingDecisionListener(NOTIFICATION_ID);

    private static GeofencingReactionsLoggingNetTask loggingTask = null;

    /**
     * Handles a completed top-locations fetch, which initiateLocationsFetch starts.
     */
    private static final NetworkTask.Listener<GetLocationsNetTask.Request, GetLocationsNetTask.Result> getLocationListener
            = new NetworkTask.Listener<GetLocationsNetTask.Request, GetLocationsNetTask.Result>() {

        @Override
        public void onSuccess(HttpResponse response,
                              GetLocationsNetTask.Request params,
                              GetLocationsNetTask.Result result) {
            super.onSuccess(response, params, result);
            Context context = State.singleton().getContext();
            // With no context in State, nothing is recorded: the retry counter and the success
            // time keep their old values, so refresh retries continue.
            if (context != null)
            {
                // a successful fetch clears the retry counter
                State.singleton().setGeofence_loc_refresh_retries_current(-1);

                // This time opens the 60-second window during which
                // evaluateLocationRefreshRequirement refuses to refresh.
                lastSuccessfulLocationsRequest = System.currentTimeMillis();

                if (result.top_locations != null && result.top_locations.size() > 0) {
                    // send the locations to the geofencing service
                    broadcastLocations(context, result.top_locations);
                }
                final M2MSvcConfig svcConfig = M2MSvcConfig.instance(context.getApplicationContext());
                if(svcConfig.isOptedInForGeofencing())
                    LocationFixService.startService(context.getApplicationContext()); // start the geofencing service.
            }
        }

    };

    /**
     * Set by onReceive before any helper runs. resetRetryCount, notifyExit, sendToLog and toast
     * all read it, so calling them before onReceive would find it null.
     */
    private Context appContext = null;

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        Log.d("BROADCASTS", String.format("GeofencingBroadcastReceiver::onReceive() - receiving action %s, for package %s", intent.getAction(), intent.getPackage()));

        // Only broadcasts aimed explicitly at this package get through. An intent with no package
        // set also fails, because equals(null) returns false.
        if(!context.getPackageName().equals(intent.getPackage())) {
            Log.w(LOG_TAG, String.format("Intent received did not match %s", context.getPackageName()));
            return;
        }

        // Pairs with Util.addIntentSignature in broadcastLocations. An intent whose signature does
        // not validate is dropped before any of its extras are read.
        if(!Util.validateIntentSignature(context, intent)) {
            Log.e(LOG_TAG, "Unable to validate intent signature");
            return;
        }

        appContext = context.getApplicationContext();
        byte[] locBytes = intent.getByteArrayExtra(Constants.LOCATION_NOTIFY_EXTRA);
        boolean isFirstRound = intent.getBooleanExtra(Constants.LOCATION_FIRST_ROUND, false);
        String sendingPackageName = intent.getStringExtra("PACKAGE_NAME");
        Log.d("PKG_DIAG", String.format("GeofencingBroadcastReveiver %s receiving from %s", context.getPackageName(), sendingPackageName));

        // If the payload does not deserialize to a location, the broadcast ends here and no state
        // is updated.
        IMLocation imLocation = (IMLocation) InternalStorageUtility.deserializeObject(locBytes);
        if (imLocation != null) {
            if (DEV_BUILD)
                Log.d(LOG_TAG, "Received location, reaction was "
                        + imLocation.reaction.toString() + "lat ="
                        + imLocation.userLatitude + " lon "
                        + imLocation.userLongitude);

            if(DEV_BUILD)
                Log.d(LOG_TAG, "pacakge name is " + context.getApplicationInfo().packageName);

            if(DEV_BUILD)
                sendToLog(imLocation);

            // keep track of the most recent location.
            State.singleton().setGeofence_most_recent(imLocation);

            // immediately fetch top Locations on the first round when an instance id is known.
            if(isFirstRound && M2MSvcConfig.instance(appContext).getInstanceId() != null &&
                    !M2MSvcConfig.instance(appContext).getInstanceId().isEmpty()) {
                // The first round skips the 60-second guard and all notify handling. With a null
                // or empty instance id, the fix falls through to the normal path instead.
                resetRetryCount();
                initiateLocationsFetch(appContext, imLocation);
            } else {

                // decide whether the top locations need to be fetched again.
                evaluateLocationRefreshRequirement(imLocation);

                // The geofence data is the CP_Location that broadcastLocations serialized into
                // each IMLocation. A fix without data leaves this null, so no notify request can
                // follow.
                CP_Location cpLocation = null;
                if (imLocation.getData() != null)
                    cpLocation = (CP_Location) InternalStorageUtility
                            .deserializeObject(imLocation.getData());

                // Besides forcing a NOTIFICATION reaction, this flag also skips the geofencing
                // opt-in check further down.
                if (NOTIFY_EACH_TIME) {
                    imLocation.reaction = IMLocationNotifier.Reaction.NOTIFICATION;
                }

                // The exit request runs before the opt-in check below. A fix reporting resumed
                // movement or a falling alert level therefore sends the pending exit even for a
                // user who has not opted in.
                if ((imLocation.reaction == IMLocationNotifier.Reaction.RESUMED_MOVING || imLocation.reaction == IMLocationNotifier.Reaction.DECREASE_ALERT) && shouldSendNotifyExit) {
                    notifyExit(context, imLocation);
                }
                lastReaction = imLocation.reaction;

                if (imLocation.reaction == IMLocationNotifier.Reaction.NOTIFICATION) {

                    // if (install not opted in) && (not debug mode)
                    // then don't make the notify request.
                    if (!NOTIFY_EACH_TIME
                            && !M2MSvcConfig.instance(appContext).isOptedInForGeofencing()) {
                        if (DEV_BUILD)
                            Log.i(LOG_TAG, "returned before notify request");
                        // Returning here skips only the notify request; the exit request and
                        // lastReaction have already been handled by this point.
                        return;
                    }

                    if (DEV_BUILD)
                        Log.i(LOG_TAG, "imLocation " + imLocation.getData());

                    if (cpLocation != null) {
                        M2MSvcConfig config = M2MSvcConfig
                                .instance(context.getApplicationContext());
                        String instanceId = config.getInstanceId();
                        String instanceIdSignature = config.getInstanceIdSignature();
                        // The geofence id is sent as its decimal string, so an id of 42 goes out
                        // as "42".
                        LocationNotifyNetTask.Request request = new LocationNotifyNetTask.Request(
                                appContext, instanceId, instanceIdSignature,
                                Long.toString(cpLocation.id));
                        request.latitude = imLocation.userLatitude;
                        request.longitude = imLocation.userLongitude;
                        request.accuracy = imLocation.accuracy;

                        // On an OK response, locationNotifyListener schedules the advertiser
                        // decision request.
                        LocationNotifyNetTask notifyTask = new LocationNotifyNetTask(request);
                        notifyTask.addListener(locationNotifyListener);
                        ExecutorUtil.executeTask(notifyTask);
                    } else if (DEV_BUILD) {
                        Log.i(LOG_TAG, "cpLocation is null");
                    }
                }
            }
        }
    }

    /**
     * Clears the flag before reading the geofence, so a fix with no CP_Location still uses up the
     * pending exit. No listener is attached, so the exit response is not acted on here.
     */
    private void notifyExit(Context context, IMLocation imLocation) {
        if (shouldSendNotifyExit) {
            shouldSendNotifyExit = false;
            CP_Location cpLocation = (CP_Location) InternalStorageUtility
                    .deserializeObject(imLocation.getData());

            if (cpLocation != null) {
                M2MSvcConfig config = M2MSvcConfig
                        .instance(context.getApplicationContext());
                String instanceId = config.getInstanceId();
                String instanceIdSignature = config.getInstanceIdSignature();
                LocationNotifyExitNetTask.Request request = new LocationNotifyExitNetTask.Request(
                        appContext, instanceId, instanceIdSignature);
                request.latitude = imLocation.userLatitude;
                request.longitude = imLocation.userLongitude;
                request.accuracy = imLocation.accuracy;

                LocationNotifyExitNetTask notifyTask = new LocationNotifyExitNetTask(
                        request);
                ExecutorUtil.executeTask(notifyTask);
            } else {
                Log.d(LOG_TAG, "cpLocation is null");
            }
        }
    }

    // Appends the reaction to the debug log and uploads it unless an upload is already running.
    private synchronized void sendToLog(IMLocation imLocation) {
        Log.v(LOG_TAG, "Current Reaction " + imLocation.reaction.toString());

        if (GeofencingReactionsLoggingNetTask.appendLog(imLocation, appContext)) {
            if (loggingTask == null || !loggingTask.isActive()) {

                GeofencingReactionsLoggingNetTask.Request request = new GeofencingReactionsLoggingNetTask.Request(appContext);
                GeofencingReactionsLoggingNetTask task = new GeofencingReactionsLoggingNetTask(request);
                loggingTask = task;
                ExecutorUtil.executeTask(task);
            }
        }
    }


    /**
     * Whenever a location fix is received, determine whether call to fetch top locations
     * is necessary or not.
     *
     * No refresh happens within 60 seconds of the last successful one. STOPPED_MOVING always
     * triggers a refresh unless one is already running; other reactions retry while the
     * retry counter has not run out.
     *
     * @param imLocation
     */
    private void evaluateLocationRefreshRequirement(IMLocation imLocation) {
        // calculate timing condition.
        long now = System.currentTimeMillis();
        // For example, with the last success at 1,000,000 ms, a fix at 1,030,000 ms gives
        // 1,060,000 > 1,030,000 and returns. A fix at 1,060,000 ms gives equal values and goes on
        // to the checks below.
        if (lastSuccessfulLocationsRequest + 60000 > now) {
            // in the last minute we got a successful locations request.
            Log.w(LOG_TAG, "Attempt to refresh locations within 60 seconds of the last successful refresh.");
            return;
        }

        boolean refreshLocations = false;

        // STOPPED_MOVING restarts the retry budget each time no fetch is running, even if earlier
        // retries ran out.
        if (imLocation.reaction == IMLocationNotifier.Reaction.STOPPED_MOVING) {
            if (ExecutorUtil.isNetworkTaskActive(GetLocationsNetTask.class)) {
                toast("STOPPED.  A location refresh is already running.");
                return;
            } else {
                toast("STOPPED.  Kicking off a location refresh.");
                refreshLocations = true;
                // start a fresh retry counter
                resetRetryCount();
            }
        } else {
            int currentRetries = State.singleton().getGeofence_loc_refresh_retries_current();
            // With 3 configured retries, a stop sets the counter to 3 and fetches. Later fixes
            // without a success then fetch again as the counter steps 3→2, 2→1, 1→0 and 0→-1,
            // which makes four retries; after that the counter stays at -1. A configured 0 gives
            // one retry.
            if (currentRetries > -1) {
                // a previous refresh has not succeeded yet
                if (ExecutorUtil.isNetworkTaskActive(GetLocationsNetTask.class)) {
                    toast("STOPPED.  Last location refresh is still running.");
                    return;
                } else {
                    toast("STOPPED.  Last location refresh retry counter not reset, so requesting again.");

                    // a successful locations fetch resets the counter
                    State.singleton().setGeofence_loc_refresh_retries_current(currentRetries - 1);
                    refreshLocations = true;
                }
            }
        }
        // The fetch uses the context stored in State, not appContext.
        if (refreshLocations) {
            //send GetLocations request
            initiateLocationsFetch(State.singleton().getContext(), imLocation);
        }
    }

    /**
     * Loads the configured retry count into State. Only a successful locations response sets the
     * counter back to -1.
     */
    private void resetRetryCount() {
        // start the counter from the configured number of retries
        int availableRefreshRetries = M2MSvcConfig.instance(appContext.getApplicationContext()).getGeofenceLocRefreshRetries();
        State.singleton().setGeofence_loc_refresh_retries_current(availableRefreshRetries);
    }

    /**
     * Send off a request to M2M server to fetch the top locations.
     *
     * @param context
     * @param imLocation
     */
    public static void initiateLocationsFetch(Context context, IMLocation imLocation) {
        M2MSvcConfig config = M2MSvcConfig.instance(context);
        final String instanceId = config.getInstanceId();
        final String instanceIdSignature = config.getInstanceIdSignature();
        GetLocationsNetTask.Request request = new GetLocationsNetTask.Request(context, instanceId, instanceIdSignature);
        request.latitude = imLocation.userLatitude;
        request.longitude = imLocation.userLongitude;
        request.accuracy = imLocation.accuracy;
        GetLocationsNetTask locationTask = new GetLocationsNetTask(request);
        locationTask.addListener(getLocationListener);
        ExecutorUtil.executeTask(locationTask, 0);
    }

    /**
     * Broadcasts a list of locations, signed, to the receivers in this package.
     *
     * @param ctx
     * @param topLocations
     */
    public static void broadcastLocations(Context ctx, List<CP_Location> topLocations) {
        // A null or empty list, or a null context, sends no broadcast at all.
        if (topLocations == null || topLocations.size() == 0 || ctx == null) {
            return;
        }
        ArrayList<IMLocation> locationsList = new ArrayList<IMLocation>();
        for (CP_Location location : topLocations) {
            // Each entry carries its coordinates and the whole serialized CP_Location. onReceive
            // later turns that data back into the geofence used for notify and exit requests.
            IMLocation imLocation = new IMLocation(location.latitude, location.longitude,
                    InternalStorageUtility.serializeObject(location));
            locationsList.add(imLocation);
        }
        // create the intent and broadcast the serialized list.
        final String action = Constants.LOCATIONS_REQUEST_ACTION;
        Intent intent = new Intent(action);
        // Restricting the intent to this package matches the package check at the start of
        // onReceive; the signature added below is the one onReceive validates.
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(Constants.LOCATIONS_REQUEST_EXTRA, InternalStorageUtility.serializeObject(locationsList));

        Util.addIntentSignature(ctx.getApplicationContext(), intent);
        Log.d("BROADCASTS", String.format("GeofencingBroadcastReceiver::broadcastLocations() - sending action %s", action));

        ctx.getApplicationContext().sendBroadcast(intent);
    }

    // Debug feedback, shown only in development builds.
    private void toast(String msg) {

        // Outside development builds this does nothing. Inside them it needs appContext, which
        // onReceive sets first.
        if (DEV_BUILD) {
            Log.d(LOG_TAG, msg);
            Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
        }

    }

}

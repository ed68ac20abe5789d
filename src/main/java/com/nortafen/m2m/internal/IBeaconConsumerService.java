/*
 * Runs a started Android service that drives beacon scanning through a bound IBeaconManager in a
 * repeating cycle: it monitors configured proximity-UUID regions, ranges a UUID once one of its
 * regions is entered, reports ranged beacons and beacons seen through didSeeFeralBeacon to the
 * server, then stops and sleeps until an alarm starts it again. The static methods send action
 * intents into onStartCommand so that every manager call happens inside the running service
 * instance. The nested AlarmManagerSchedulerAndReceiver fires the monitoring, ranging and sleeping
 * timers that move the cycle forward. Region maps, beacon buffers, cooldown maps, the lock flag
 * and State are static, so they outlive any one service instance and are shared with the static
 * receivers and network listeners. The lock taken when the ranging timer fires blocks new ranging
 * and all scheduling except the sleeping alarm until a notify request path calls unlock.
 */
package com.nortafen.m2m.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.nortafen.geofencing.locations.IMLocation;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;
import com.nortafen.m2m.internal.network.AdvertisingDecisionListener;
import com.nortafen.m2m.internal.network.DeviceLogEntryNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyExitNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyWildNetTask;
import com.nortafen.m2m.internal.network.NetworkTask;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeacon;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeaconConsumer;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeaconManager;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.MonitorNotifier;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.RangeNotifier;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.Region;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.service.IBeaconService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Implements IBeaconConsumer so the manager can call onIBeaconServiceConnect after bind()
 * completes. Because onBind returns null, other components reach the service only through
 * startService intents.
 */
public class IBeaconConsumerService extends Service implements IBeaconConsumer {

    /**
     * Handed to AdvertisingDecisionListener when advertiserDecisionListener is built.
     */
    private static final int NOTIFICATION_ID = 926343543;

    public static final String TAG = "inmarket." + IBeaconConsumerService.class.getSimpleName();

    /**
     * These are mutable statics, so senders and receivers in one process see the same value.
     * startService replaces the class-name defaults with package-prefixed strings before it
     * registers any receiver or sends any intent.
     */
    public static String SHUTDOWN_ACTION = IBeaconConsumerService.class.getCanonicalName() + ".SHUTDOWN_ACTION";
    public static String CLEAR_ALL_RANGING = IBeaconConsumerService.class.getCanonicalName() + ".CLEAR_ALL_RANGING";
    public static String CLEAR_ALL_MONITORING = IBeaconConsumerService.class.getCanonicalName() + ".CLEAR_ALL_MONITORING";

    /**
     * Alarm actions. schedule uses each action's hashCode as the PendingIntent request code, so
     * each action owns one alarm slot, and onReceive dispatches on these same strings.
     */
    public static String SLEEPING_TIMER_ACTION = IBeaconConsumerService.class.getCanonicalName() + ".M2M_IBEACON_SLEEPING_TIMER_ACTION";
    public static String MONITORING_TIMER_ACTION = IBeaconConsumerService.class.getCanonicalName() + ".M2M_IBEACON_MONITORING_TIMER_ACTION";
    public static String RANGING_TIMER_ACTION = IBeaconConsumerService.class.getCanonicalName() + ".M2M_IBEACON_RANGING_TIMER_ACTION";

    /**
     * regionsRanging is keyed by a region's upper-cased unique id. regionsMonitoring is keyed by
     * an upper-cased UUID or by an in-store key such as UUID-MINOR-MAJOR. The monitors of these
     * two maps also serve as the locks for state derivation, and regionsRanging is always taken
     * first.
     */
    private static Map<String, Region> regionsRanging = new HashMap<String, Region>();
    private static Map<String, Region> regionsMonitoring = new HashMap<String, Region>();
    /**
     * Holds only the in-store regions that have a minor value. It is filled in
     * startInStoreMonitoring and, unlike regionsMonitoring, clearAllMonitoring does not empty it.
     */
    private static Map<String, Region> microRegionsMonitoring = new HashMap<String, Region>();

    /**
     * Created on the first start intent that has no action, then reused. It stays null in an
     * instance that has only received command actions.
     */
    private IBeaconManager iBeaconManager;

    /**
     * Beacons reported through didSeeFeralBeacon, keyed by keyFor and stored at most once per key.
     * reportFeralBeacons empties the buffer only after a successful send.
     */
    private static Map<String, com.nortafen.m2m.internal.data.IBeacon> feralBeacons = new HashMap<String, com.nortafen.m2m.internal.data.IBeacon>();
    /**
     * Maps a beacon key to the time before which rangeNotifier ignores that beacon. An entry is
     * added for each key sent in a ranged batch and removed when a later sighting finds it
     * expired.
     */
    private static Map<String,  Date> iBeaconCooldown = new HashMap<String,  Date>();
    /**
     * Cooldown times for the feral buffer. Only reportFeralBeacons reads or writes it, and always
     * under the feralBeacons monitor.
     */
    private static Map<String, Date> feralBeaconCooldown = new HashMap<String, Date>();

    // ONLY put unique iBeacons in this map
    private static Map<String, com.nortafen.m2m.internal.data.IBeacon> iBeaconRanged = new HashMap<String, com.nortafen.m2m.internal.data.IBeacon>();

    /**
     * Lifecycle states published to listeners. Each constant records whether the scan cycle counts
     * as started.
     */
    public enum State {

        NONE(                           false),
        UNSUPPORTED(                    false),
        STARTINGUP(                     true),
        MONITORING(                     true),
        RANGING(                        true),
        SLEEPING(                       true),
        SHUTTINGDOWN(                   false),
        OFF(                            false);

        private boolean isStarted;

        State(boolean isStarted) {
            this.isStarted = isStarted;

        }

        public boolean isStarted() {
            return isStarted;
        }

    }

    /**
     * Time of the last actual transition. setState hands the previous value to listeners as the
     * time the old state began.
     */
    private static Date lastStateChange = new Date();
    /**
     * Starts at NONE. Only setState writes it, and getState reads it under both region-map
     * monitors.
     */
    private static State state = State.NONE;

    /**
     * Entry point for each cycle, also called by the sleeping alarm. It registers both receivers,
     * then starts the service with an intent that has no action, which makes onStartCommand bind
     * the manager or restart monitoring. If Bluetooth cannot be verified, only the state changes.
     */
    public static void startService(Context appContext) {

        // The action names are rewritten first because the intent filters and intents built below
        // read them. Calling this again with the same package produces the same strings.
        SHUTDOWN_ACTION = appContext.getPackageName() + ".SHUTDOWN_ACTION";
        CLEAR_ALL_RANGING = appContext.getPackageName() + ".CLEAR_ALL_RANGING";
        CLEAR_ALL_MONITORING = appContext.getPackageName() + ".CLEAR_ALL_MONITORING";

        SLEEPING_TIMER_ACTION = appContext.getPackageName() + ".M2M_IBEACON_SLEEPING_TIMER_ACTION";
        MONITORING_TIMER_ACTION = appContext.getPackageName() + ".M2M_IBEACON_MONITORING_TIMER_ACTION";
        RANGING_TIMER_ACTION = appContext.getPackageName() + ".M2M_IBEACON_RANGING_TIMER_ACTION";

        Log.v(TAG, "static startService() entered for " + appContext.getPackageName());

        Log.v(M2mConstants.BLESTATE_TAG, "registering serviceEventReceiver for com.nortafen.m2m.internal.radiusnetworks.service.EVENT_ACTION");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nortafen.m2m.internal.radiusnetworks.service.EVENT_ACTION");
        Context ctx = appContext.getApplicationContext();
        // Unregistering first keeps repeated startService calls from registering the same receiver
        // twice. The exception thrown when it is not yet registered is ignored on purpose.
        try {
            ctx.unregisterReceiver(serviceEventReceiver);
        }
        catch(Exception e) {
        }
        ctx.registerReceiver(serviceEventReceiver, intentFilter);
        // A new listener object is added on each call. addOnStateChangeListener drops it only if
        // an equal listener is already in the list.
        addOnStateChangeListener(new QaStateChangeListener().context(ctx));
        IBeaconUtil ibu = new IBeaconUtil(appContext);

        try {
            // Any result other than true, or any exception from the check, sets UNSUPPORTED, and
            // the service is not started.
            if (ibu.verifyBluetooth() == Boolean.TRUE) {
                setState(State.STARTINGUP);

                try {
                    // Same unregister-then-register pattern for the single alarmReceiver. This one
                    // uses appContext itself rather than its application context.
                    appContext.unregisterReceiver(alarmReceiver);
                }
                catch(Exception e) {
                }

                IntentFilter filter = new IntentFilter();
                filter.addAction(MONITORING_TIMER_ACTION);
                filter.addAction(RANGING_TIMER_ACTION);
                filter.addAction(SLEEPING_TIMER_ACTION);
                // alarmReceiver handles only the three timer actions. Their names must already be
                // package-prefixed at this point, or the alarms sent by schedule would not match
                // the filter.
                appContext.registerReceiver(alarmReceiver, filter);

                Intent intent = new Intent(appContext, IBeaconConsumerService.class);
                intent.setPackage(appContext.getPackageName());
                // onStartCommand rejects intents whose signature does not validate and shuts the
                // service down, so every intent sent to this service gets signed.
                M2MServiceUtil.addIntentSignature(appContext, intent);
                appContext.startService(intent);

            } else {
                setState(State.UNSUPPORTED);
            }
        }
        catch(Exception e) {
            setState(State.UNSUPPORTED);
        }

    }

    /**
     * Sets SHUTTINGDOWN before the intent is processed, so updateState calls made in between
     * cannot overwrite it with RANGING or MONITORING. shutdown later moves the state to OFF.
     */
    public static void stopService(Context appContext) {
        Log.v(TAG, "static stopService() entered for " + appContext.getPackageName());
        setState(State.SHUTTINGDOWN);
        Intent intent = new Intent(appContext, IBeaconConsumerService.class);
        intent.setPackage(appContext.getPackageName());
        M2MServiceUtil.addIntentSignature(appContext, intent);
        intent.setAction(SHUTDOWN_ACTION);
        appContext.startService(intent);
    }

    /**
     * Only sends the command. The instance method does the work inside the service, where
     * iBeaconManager lives.
     */
    public static void clearAllRanging(Context appContext) {
        Log.v(TAG, "static clearAllRanging() entered for " + appContext.getPackageName());
        Intent intent = new Intent(appContext, IBeaconConsumerService.class);
        intent.setPackage(appContext.getPackageName());
        M2MServiceUtil.addIntentSignature(appContext, intent);
        intent.setAction(CLEAR_ALL_RANGING);
        appContext.startService(intent);
    }

    public static void clearAllMonitoring(Context appContext) {
        Log.v(TAG, "static clearAllMonitoring() entered for " + appContext.getPackageName());
        Intent intent = new Intent(appContext, IBeaconConsumerService.class);
        intent.setPackage(appContext.getPackageName());
        M2MServiceUtil.addIntentSignature(appContext, intent);
        intent.setAction(CLEAR_ALL_MONITORING);
        appContext.startService(intent);
    }

    /**
     * Sends two separate intents, ranging first. Each is handled by its own onStartCommand call.
     */
    public static void clearAll(Context appContext) {
        Log.v(TAG, "static clearAll() entered for " + appContext.getPackageName());
        clearAllRanging(appContext);
        clearAllMonitoring(appContext);
    }

    /**
     * Ends the current cycle by stopping the service, then schedules the sleeping alarm. When that
     * alarm fires, the receiver calls startService, which begins the next cycle.
     */
    public static void startSleeping(Context appContext) {

        Log.v(TAG, "static startSleeping() entered for " + appContext.getPackageName());
        stopService(appContext);

        M2MSvcConfig config = M2MSvcConfig.instance(appContext);

        // The interval is in seconds because schedule multiplies by 1000. The sleeping alarm is
        // exempt from the lock check in schedule, so it is set even while a report is in flight.
        AlarmManagerSchedulerAndReceiver.schedule(appContext, SLEEPING_TIMER_ACTION, config.getMonitorSleepInterval());

    }

    /**
     * Returning null means the service cannot be bound. It is driven only through onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This default covers the null-intent and failed-signature paths.
        int result = Service.START_NOT_STICKY;
        if (intent != null) {

            M2MSvcConfig config =  M2MSvcConfig.instance(getBaseContext().getApplicationContext());
            // A failed signature both stops the service and leaves the result non-sticky.
            if (!M2MServiceUtil.validateIntentSignature(this, intent)) {
                try {
                    shutdown();
                } catch (RemoteException e) {
                    Log.e(TAG, "Exception on action " + intent.getAction(), e);
                }
                Log.e(TAG, "Unable to validate intent signature.");
            }

            else if (intent != null && intent.getAction() != null) {

                // Commands keep the service sticky, also in a new instance that has no manager yet.
                // Only SHUTDOWN_ACTION below makes it non-sticky.
                result = Service.START_STICKY;
                try {
                    // iBeaconManager needs to stay up
                    // so it needs to run commands from within the context of the
                    // started service.  onStartCommand is a good centralized call-back
                    // which everyone can call to interact with iBeaconManager, therefore
                    // this is a 'start'able service
                    if (intent.getAction().equals(CLEAR_ALL_RANGING)) {
                        // An action that matches none of the three names is accepted without doing
                        // anything and still returns START_STICKY.
                        clearAllRanging();
                    }
                    else if (intent.getAction().equals(CLEAR_ALL_MONITORING)) {
                        clearAllMonitoring();
                    }
                    else if (intent.getAction().equals(SHUTDOWN_ACTION)) {
                        // shutdown unbinds and calls stopSelf. Returning non-sticky keeps the
                        // system from recreating the stopped service.
                        shutdown();
                        result = Service.START_NOT_STICKY;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Exception on action " + intent.getAction(), e);
                }
            }
            else {
                // An intent without an action is the start request sent by the static
                // startService.
                IBeaconUtil ibu = new IBeaconUtil(getApplicationContext());
                if (ibu.verifyBluetooth() == Boolean.TRUE) {
                    if (iBeaconManager == null) {
                        // getInstanceForApplication is given this service. The same manager is
                        // kept for later start intents on this instance.
                        iBeaconManager = IBeaconManager.getInstanceForApplication(this);
                    }
                    if (!iBeaconManager.isBound(this)) {
                        // The first start only binds. Clearing and monitoring happen once the
                        // manager calls onIBeaconServiceConnect.
                        iBeaconManager.bind(this);
                    } else {
                        try {

                            // Regions from a previous cycle are stopped and the maps emptied
                            // before new ones are added, so regions are not doubled in the maps.
                            clearAllOperations();

                            Log.i(TAG, "On Start Command:curent strategy Type "+ config.getStrategyType());
                            // The strategy string is compared case-insensitively. in-store adds
                            // per-beacon regions on top of the UUID regions, and any other value
                            // or null monitors UUIDs only.
                            if(config.getStrategyType() != null && config.getStrategyType().equalsIgnoreCase("in-store")) {
                                startInStoreMonitoring(getBaseContext().getApplicationContext());
                            }
                            else {
                                startMonitoring(getBaseContext().getApplicationContext());
                            }

                        } catch (Exception e) {
                            Log.w(TAG, "Exception", e);
                        }
                    }
                    // Sticky even when this call only started a bind.
                    result = Service.START_STICKY;
                }
                else {
                    Log.w(TAG, "Bluetooth is unavailable");
                    result = Service.START_NOT_STICKY;
                }

            }
        }
        else {
            try {
                // A null intent is what the system delivers when it restarts a sticky service
                // after its process was killed. This code treats that restart as a request to shut
                // down.
                shutdown();
            } catch (RemoteException e) {
                Log.e(TAG, "Exception on null intent action", e);
            }
        }
        return result;
    }

    @Override
    public void onIBeaconServiceConnect() {

        if (iBeaconManager.getMonitoringNotifier() == null) {
            iBeaconManager.setMonitorNotifier(monitorNotifier);
        }

        if (iBeaconManager.getRangingNotifier() == null) {
            iBeaconManager.setRangeNotifier(rangeNotifier);
        }

        try {

            clearAllOperations();

            M2MSvcConfig config = M2MSvcConfig.instance(getBaseContext().getApplicationContext());
            // When config is null, the code falls back to plain UUID monitoring instead of reading
            // a strategy.
            if(config != null) {
                Log.i(TAG, "On IBeacon ServiceConnect curent strategy Type " + config.getStrategyType());
                if(config.getStrategyType() != null && config.getStrategyType().equalsIgnoreCase("in-store")) {
                    startInStoreMonitoring(getBaseContext().getApplicationContext());
                }
                else {
                    startMonitoring(getBaseContext().getApplicationContext());
                }
            }
            else {
                startMonitoring(getBaseContext().getApplicationContext());
            }

        } catch (RemoteException e) {

        }

    }

    @Override
    public void onDestroy() {

        if (iBeaconManager != null && iBeaconManager.isBound(this)) {
            try {
                clearAllOperations();
            }
            catch(Exception e) {
                // swallow exceptions here on destroy/shutdown
            }
            iBeaconManager.unBind(this);
        }
        // Set even when the manager was never bound, so listeners always see OFF once the service
        // is gone.
        setState(State.OFF);
        super.onDestroy();
    }

    /**
     * Clears ranging and monitoring only while bound, because both call into iBeaconManager. It
     * then unbinds, sets OFF and stops the service. Exceptions from clearing are swallowed, so
     * only unBind can throw out of here.
     */
    private void shutdown() throws RemoteException {
        Log.v(TAG, "shutdown() entered");
        if (iBeaconManager != null && iBeaconManager.isBound(this)) {
            Log.v(TAG, "shutdown() - iBeaconManager is bound, so clearing all");
            try {
                clearAllOperations();
            }
            catch(Exception e) {
                // swallow exceptions here on shutdown
            }
            iBeaconManager.unBind(this);
        }
        setState(State.OFF);
        stopSelf();
    }

    /**
     * Ranging is stopped before monitoring. Each step ends with updateState(null), which leaves
     * the state unchanged once both maps are empty.
     */
    private void clearAllOperations() throws RemoteException {
        clearAllRanging();
        clearAllMonitoring();
    }

    /**
     * Stops each monitored region, then empties regionsMonitoring. microRegionsMonitoring keeps
     * its entries.
     */
    private void clearAllMonitoring() throws RemoteException {
        Log.v(M2mConstants.MONITORING_TAG, "clearAllMonitoring() - entered");
        synchronized (regionsMonitoring) {
            for (Region thisRegion : regionsMonitoring.values()) {
                Log.v(M2mConstants.MONITORING_TAG, "clearAllMonitoring() - Discontinuing monitoring of " + thisRegion);
                iBeaconManager.stopMonitoringBeaconsInRegion(thisRegion);
            }
            Log.v(M2mConstants.MONITORING_TAG, "clearAllMonitoring() - Clearing regionsMonitoring");
            regionsMonitoring.clear();
        }

        // With both maps empty, updateState(null) sets nothing, so the last RANGING or MONITORING
        // value stays until another setState call.
        updateState(null);
    }

    private void clearAllRanging() throws RemoteException {
        Log.v(M2mConstants.RANGING_TAG, "clearAllRanging() - entered");
        // stopRangingFor takes this monitor again, which Java allows because monitors are
        // reentrant, and removes entries from the map while this loop runs.
        synchronized (regionsRanging) {
            // grab it like this so we don't get concurrent modification exceptions
            Object[] regions = regionsRanging.values().toArray();
            for (Object region : regions) {
                Region thisRegion = (Region) region;
                Log.v(M2mConstants.RANGING_TAG, "clearAllRanging() - Discontinuing ranging of " + thisRegion);
                // stopRangingFor finds the entry through the region's upper-cased UUID.
                stopRangingFor(thisRegion);
            }
        }
        updateState(null);

    }

    /**
     * Monitors one region per configured UUID, with unique id and UUID both upper-cased and null
     * major and minor. It then arms the monitoring timer that ends a cycle in which nothing was
     * ranged. No regions are added when the UUID list is null or empty, but the timer is still
     * scheduled.
     */
    private void startMonitoring(Context context) throws RemoteException {

        M2MSvcConfig config = M2MSvcConfig.instance(context);

        if (config.getProximityUuids() != null && !config.getProximityUuids().isEmpty()) {
            // The configured list is copied and iterated under the regionsMonitoring monitor.
            List<String> pUuids = new LinkedList<String>();
            pUuids.addAll(config.getProximityUuids());
            synchronized (regionsMonitoring) {
                for (String uuid : pUuids) {
                    Region region = new Region(uuid.toUpperCase(), uuid.toUpperCase(), null, null);
                    // UUIDs that differ only by case share one map entry, although
                    // startMonitoringBeaconsInRegion is still called once for each of them.
                    regionsMonitoring.put(uuid.toUpperCase(), region);
                    Log.d(M2mConstants.MONITORING_TAG, "startMonitoring() - Starting monitoring operation for " + region);
                    iBeaconManager.startMonitoringBeaconsInRegion(region);
                }
            }
        }
        // The session time is in seconds. schedule does nothing while locked or when this timer is
        // already pending, so repeated starts do not push the deadline back.
        AlarmManagerSchedulerAndReceiver.schedule(getApplicationContext(), MONITORING_TIMER_ACTION, config.getMonitorSessionTime());

        // This yields MONITORING unless a ranging region is still in regionsRanging, in which case
        // it yields RANGING.
        updateState(null);

    }

    /**
     * Monitors each configured UUID like startMonitoring, then adds one region per configured
     * beacon with its major and minor wherever they are set. It finishes by arming the same
     * monitoring timer.
     */
    private void startInStoreMonitoring(Context context) throws RemoteException
    {
        M2MSvcConfig config = M2MSvcConfig.instance(context);

        if (config.getProximityUuids() != null && !config.getProximityUuids().isEmpty()) {
            List<String> pUuids = new ArrayList<String>();
            pUuids.addAll(config.getProximityUuids());
            synchronized (regionsMonitoring) {
                for (String uuid : pUuids) {
                    Region region = new Region(uuid.toUpperCase(), uuid.toUpperCase(), null, null);
                    regionsMonitoring.put(uuid.toUpperCase(), region);
                    Log.d(M2mConstants.MONITORING_TAG, "startMonitoring() - Starting monitoring operation for " + region);
                    iBeaconManager.startMonitoringBeaconsInRegion(region);
                }
            }
        }

        // Each beacon region goes into regionsMonitoring under its composite key. Beacons with a
        // minor also go into microRegionsMonitoring.
        if (config.getBeaconsList() != null) {
            synchronized (regionsMonitoring) {
                LinkedList<com.nortafen.m2m.internal.data.IBeacon> beaconLinkedList = new LinkedList<com.nortafen.m2m.internal.data.IBeacon>(config.getBeaconsList());

                for (com.nortafen.m2m.internal.data.IBeacon beacon : beaconLinkedList) {

                    // A value of -1 means unset. With UUID abc, minor 5 and major 2 the key is
                    // abc-5-2, with minor 5 alone it is abc-5, with major 2 alone it is abc-2, and
                    // with both unset it is abc. The minor comes before the major in the key.
                    StringBuilder sb = new StringBuilder(beacon.getProximityUuid());
                    String key = sb.toString();
                    boolean microRegionFound = false;

                    if (beacon.getMinor() != -1) {
                        sb.append("-");
                        sb.append(beacon.getMinor());
                        if (beacon.getMajor() != -1) {
                            sb.append("-");
                            sb.append(beacon.getMajor());
                        }
                        key = sb.toString();
                    }
                    else if (beacon.getMajor() != -1) {
                        sb.append("-");
                        sb.append(beacon.getMajor());
                        if(beacon.getMinor() != -1) {
                            sb.append("-");
                            sb.append(beacon.getMajor());
                        }
                        key = sb.toString();
                    }
                    // Unset parts become null, so the region matches any value in that position.
                    Integer major = null;
                    if (beacon.getMajor() != -1) {
                        major = beacon.getMajor();
                    }

                    Integer minor = null;
                    if (beacon.getMinor() != -1) {
                        // Only a set minor marks the region as a micro-region. A region with a
                        // major alone does not count.
                        microRegionFound = true;
                        minor = beacon.getMinor();
                    }

                    // The region's unique id is the upper-cased key, while its UUID is the
                    // beacon's UUID upper-cased separately.
                    Region region = new Region(key.toUpperCase(), beacon.getProximityUuid().toUpperCase(), major, minor);
                    regionsMonitoring.put(key.toUpperCase(), region);
                    if(microRegionFound) {
                        microRegionsMonitoring.put(key.toUpperCase(), region);
                    }

                    Log.d(M2mConstants.MONITORING_TAG, "startMonitoring() - Starting monitoring operation for " + region);
                    iBeaconManager.startMonitoringBeaconsInRegion(region);
                }
            }

        }


        // As in startMonitoring, this deadline ends the cycle unless the ranging timer is pending
        // when it fires.
        AlarmManagerSchedulerAndReceiver.schedule(getApplicationContext(), MONITORING_TIMER_ACTION, config.getMonitorSessionTime());

        updateState(null);
    }

    private void stopRangingFor(Region region) {
        Log.v(M2mConstants.RANGING_TAG, "entering stopRangingFor(" + region + ")");
        synchronized (regionsRanging) {
            // The lookup uses the upper-cased UUID. A region not found this way is neither stopped
            // nor removed. The region stopped is the one ranged under that UUID, which for an exited
            // micro-region is not the region given.
            if (!regionsRanging.containsKey(region.getProximityUuid().toUpperCase())) {
                Log.v(M2mConstants.RANGING_TAG, "stopRangingFor(" + region + ") - not ranging for, anyways");
            } else {
                try {
                    Log.d(M2mConstants.RANGING_TAG, "stopRangingFor(" + region + ") - discontinuing ranging operation");
                    iBeaconManager.stopRangingBeaconsInRegion(regionsRanging.get(region.getProximityUuid().toUpperCase()));
                    regionsRanging.remove(region.getProximityUuid().toUpperCase());
                    // Runs only after an actual stop. The not-found branch leaves the state
                    // untouched.
                    updateState(null);
                } catch (RemoteException e) {
                    // A failed stop leaves the region in the map, so clearAllRanging or a later
                    // exit can try again.
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Builds a beacon from the exited region's UUID, the current time in seconds and the major and
     * minor only when both are set. It sends this with the last geofence location, or 0.0 for both
     * coordinates when none is known. The request runs through ExecutorUtil, and its listener only
     * calls the base handlers.
     */
    private void initiateNotifyExit(Region region)
    {
        M2MSvcConfig config = M2MSvcConfig.instance(getApplicationContext());
        String id = config.getInstanceId();
        String sign = config.getInstanceIdSignature();
        com.nortafen.m2m.internal.data.IBeacon beacon = new com.nortafen.m2m.internal.data.IBeacon();
        beacon.setProximityUuid(region.getProximityUuid());
        beacon.setTimestamp(new Date().getTime()/1000);
        if(region.getMajor() != null && region.getMinor() != null)
        {
            beacon.setMajor(region.getMajor());
            beacon.setMinor(region.getMinor());
        }
        IBeaconNotifyExitNetTask.Request request = new IBeaconNotifyExitNetTask.Request(getApplicationContext(), id, sign, beacon);
        IMLocation loc = com.nortafen.m2m.internal.State.singleton().getGeofence_most_recent();
        if(loc != null) {
            request.latitude = loc.getLatitude();
            request.longitude = loc.getLongitude();
        }
        else {
            request.latitude = 0.0;
            request.longitude = 0.0;
        }
        IBeaconNotifyExitNetTask task = new IBeaconNotifyExitNetTask(request);
        task.addListener(iBeaconNotifyExitListener);
        ExecutorUtil.executeTask(task);
    }

    /**
     * Ignored while locked, during SHUTTINGDOWN or in OFF. Otherwise it arms the ranging timer and
     * starts ranging unless the region's upper-cased unique id is already in regionsRanging.
     */
    private void startRangingFor(Region region) {
        Log.v(M2mConstants.RANGING_TAG, "entering startRangingFor(" + region + ")");
        if (!locked() && state != State.SHUTTINGDOWN && state != State.OFF) {
            M2MSvcConfig config = M2MSvcConfig.instance(getApplicationContext());
            // Ranging time is in seconds. The in-store strategy replaces the session time with the
            // in-store ranging time.
            int rangingTime = config.getSessionTime();
            if(config.getStrategyType() != null && config.getStrategyType().equalsIgnoreCase("in-store")) {
                rangingTime = config.getInStoreRangingTime();
            }
            Log.v(M2mConstants.RANGING_TAG, "ranging time is "+ rangingTime);
            // Arming happens before the duplicate check. Because schedule ignores an action that
            // is already pending, the first region entered in a cycle sets the ranging deadline.
            AlarmManagerSchedulerAndReceiver.schedule(getApplicationContext(), RANGING_TIMER_ACTION, rangingTime);

            synchronized (regionsRanging) {
                if (regionsRanging.containsKey(region.getUniqueId().toUpperCase())) {
                    Log.d(M2mConstants.RANGING_TAG, "startRangingFor() - Already ranging operation for " + region.getProximityUuid());
                }
                else {
                    try {
                        Log.i(M2mConstants.RANGING_TAG, "startRangingFor() - Starting ranging operation for " + region.getProximityUuid());
                        iBeaconManager.startRangingBeaconsInRegion(region);
                        // The map is updated only after startRangingBeaconsInRegion returns. A
                        // RemoteException therefore leaves the region unrecorded and the state
                        // unchanged.
                        regionsRanging.put(region.getUniqueId().toUpperCase(), region);
                        updateState(null);
                    } catch (RemoteException e) {
                        Log.e(M2mConstants.RANGING_TAG, "RemoteException", e);
                    }
                }
            }
        }
        else {
            Log.v(M2mConstants.RANGING_TAG, "startRangingFor(" + region + ") - is locked(), so exiting...state: "+ state);
        }

    }

    /**
     * The buffer and cooldown key has the form UUID-major-minor, for example ABC-1-2 for UUID ABC,
     * major 1 and minor 2. The UUID keeps whatever case the scanned beacon reports.
     */
    private static String keyFor(IBeacon ibeacon) {
        return String.format("%s-%d-%d", ibeacon.getProximityUuid(), ibeacon.getMajor(), ibeacon.getMinor());
    }

    /**
     * didEnterRegion uses this to collapse any entered region to its UUID.
     */
    private static String uuidKeyFor(Region region) {
        return region.getProximityUuid().toUpperCase();
    }


    /**
     * Filters the feral buffer through cooldowns, then sends what is left in one request unless a
     * wild notify task is already running. Success empties the buffer.
     */
    private static void reportFeralBeacons(Context context) {

        M2MSvcConfig config = M2MSvcConfig.instance(context);

        synchronized (feralBeacons) {

            Iterator<Map.Entry<String, com.nortafen.m2m.internal.data.IBeacon>> it = feralBeacons.entrySet().iterator();
            // There are three cases. A key with no cooldown entry gets one for now plus the
            // cooldown seconds and stays in the buffer. A key still cooling is dropped from the
            // buffer. A key whose cooldown has passed loses its entry and is sent without a fresh
            // cooldown.
            while (it.hasNext()) {
                Map.Entry<String, com.nortafen.m2m.internal.data.IBeacon> pair = it.next();
                String key = pair.getKey();
                if (feralBeaconCooldown.containsKey(key)) {
                    Date cooldownTime = feralBeaconCooldown.get(key);
                    Date now = new Date();
                    if (now.after(cooldownTime)) {
                        Log.d(M2mConstants.FERALBEACON_TAG, "IBeacon " + key + " has been cool for " + (now.getTime() - cooldownTime.getTime()) + " milliseconds now.");
                        feralBeaconCooldown.remove(key);
                    } else {
                        // The iterator's own remove is used, because removing through the map
                        // during iteration would throw ConcurrentModificationException.
                        it.remove();
                        Log.d(M2mConstants.FERALBEACON_TAG, "IBeacon " + key + " has NOT cooled down yet, still " + (cooldownTime.getTime() - now.getTime()) + " milliseconds to go.");
                    }
                } else {
                    Log.v(M2mConstants.FERALBEACON_TAG, "reportFeralBeacons() - adding " + key + " to the cooldown map");
                    // With a 300-second cooldown, a key first handled at time T is dropped from
                    // any call between T and T+300 s. After that it may be sent once more.
                    feralBeaconCooldown.put(key, new Date(System.currentTimeMillis() + config.getIBeaconCooldown()  * 1000));
                }
            }

            // While a wild task is in flight, the filtered buffer is kept and goes out on a later
            // call.
            if (ExecutorUtil.isNetworkTaskActive(IBeaconNotifyWildNetTask.class)) {
                Log.v(M2mConstants.FERALBEACON_TAG, "M2M IBeaconNotifyWildNetTask is already executing...saving feral beacons for later");
            }
            else if (feralBeacons.size() == 0) {
                Log.d(M2mConstants.FERALBEACON_TAG, "No Feral Beacons To Report");
            } else {
                Log.d(M2mConstants.FERALBEACON_TAG, "reportFeralBeacons() - Calling /i-beacon/notify-wild with " + feralBeacons.size() + " iBeacons");
                String id = config.getInstanceId();
                String sign = config.getInstanceIdSignature();

                // Although the task type is IBeaconNotifyWildNetTask, it takes an
                // IBeaconNotifyNetTask.Request holding the buffer's values.
                IBeaconNotifyNetTask.Request request = new IBeaconNotifyNetTask.Request(context, id, sign, feralBeacons.values());
                IMLocation loc = com.nortafen.m2m.internal.State.singleton().getGeofence_most_recent();
                if(loc != null) {
                    request.latitude = loc.getLatitude();
                    request.longitude = loc.getLongitude();
                }
                else {
                    request.latitude = 0.0;
                    request.longitude = 0.0;
                }
                IBeaconNotifyWildNetTask task = new IBeaconNotifyWildNetTask(request);
                // Only a successful response clears the buffer. No error or exception handler is
                // added here.
                task.addListener(new NetworkTask.Listener<IBeaconNotifyNetTask.Request, IBeaconNotifyNetTask.Result>() {
                    @Override
                    public void onSuccess(HttpResponse response, IBeaconNotifyNetTask.Request params, IBeaconNotifyNetTask.Result result) {
                        synchronized (feralBeacons) {
                            feralBeacons.clear();
                        }
                    }
                });
                ExecutorUtil.executeTask(task);

            }

        }

    }

    /**
     * Tracks BLE adapter events in a signed counter in the shared State: positive values count
     * successive available events, and negative values count unavailable, dead-object or stop-scan
     * events. A flip in availability resets the counter to 0. For a tolerance T, the counter steps
     * 0, 1, … T, logs a device entry exactly at T and then stores T+1, so later events of the same
     * kind change nothing.
     */
    private static BroadcastReceiver serviceEventReceiver = new BroadcastReceiver() {

        // Kept from the last matching broadcast, because sendDeviceLogEntryBLE needs a context and
        // is called only after this is set.
        private Context context;
        public void onReceive(Context context, Intent intent) {
            Log.d("BROADCASTS", String.format("IBeaconConsumerService.serviceEventReceiver::onReceive() - receiving action %s, for package %s", intent.getAction(), intent.getPackage()));
            // The broadcast must name this app's package explicitly. A broadcast for any other
            // package, or one with no package, is ignored.
            if (!context.getPackageName().equals(intent.getPackage())) {
                Log.w(TAG, String.format("Intent received did not match %s", context.getPackageName()));
            }
            else {
                Log.v(M2mConstants.BLESTATE_TAG, "entering serviceEventReceiver.onReceive()");
                this.context = context;

                // The parameter is swapped for the application context, which is passed to every
                // State call below.
                context = context.getApplicationContext();
                String action = intent.getAction();

                if ("com.nortafen.m2m.internal.radiusnetworks.service.EVENT_ACTION".equals(action)) {

                    String eventName = intent.getStringExtra("event");
                    IBeaconService.IBeaconServiceEvent event;
                    try {
                        // valueOf throws IllegalArgumentException for an unknown name and
                        // NullPointerException when the extra is missing.
                        event = IBeaconService.IBeaconServiceEvent.valueOf(eventName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        // A missing or unknown event name is ignored.
                        return;
                    }

                    if (event.equals(IBeaconService.IBeaconServiceEvent.BLE_ADAPTER_AVAILABLE)) {
                        int eventCount;
                        // The first available event after unavailability restarts the count at 0
                        // and marks BLE as obtainable.
                        if (!com.nortafen.m2m.internal.State.singleton().isBleObtainable(context)) {
                            com.nortafen.m2m.internal.State.singleton().setBleLastObtained(context, 0);
                            com.nortafen.m2m.internal.State.singleton().setBleObtainable(context, true);
                            eventCount = 0;
                        } else {
                            eventCount = com.nortafen.m2m.internal.State.singleton().getBleLastObtained(context);
                        }
                        Log.v(M2mConstants.BLESTATE_TAG, "serviceEventReceiver.onReceive() - " + eventCount + ">=1");
                        if (eventCount >= com.nortafen.m2m.internal.State.BLE_OBTAIN_TOL) {
                            // Only the exact threshold sends the log entry. Storing one past it
                            // keeps the entry from repeating.
                            if (eventCount == com.nortafen.m2m.internal.State.BLE_OBTAIN_TOL) {
                                sendDeviceLogEntryBLE(event.toString());
                                com.nortafen.m2m.internal.State.singleton().setBleLastObtained(context, eventCount + 1);
                            }
                        } else {
                            com.nortafen.m2m.internal.State.singleton().setBleLastObtained(context, eventCount + 1);
                        }
                    }

                    else if (event.equals(IBeaconService.IBeaconServiceEvent.BLE_ADAPTER_UNAVAILABLE)
                            || event.equals(IBeaconService.IBeaconServiceEvent.BLE_ADAPTER_DEADOBJECT)
                            || event.equals(IBeaconService.IBeaconServiceEvent.BLE_ADAPTER_STOPSCANLE_NPE)) {
                        int eventCount;
                        // This mirrors the available branch with the counter moving downward from
                        // 0.
                        if (com.nortafen.m2m.internal.State.singleton().isBleObtainable(context)) {
                            com.nortafen.m2m.internal.State.singleton().setBleLastObtained(context, 0);
                            com.nortafen.m2m.internal.State.singleton().setBleObtainable(context, false);
                            eventCount = 0;
                        } else {
                            eventCount = com.nortafen.m2m.internal.State.singleton().getBleLastObtained(context);
                        }
                        Log.v(M2mConstants.BLESTATE_TAG, "serviceEventReceiver.onReceive() - " + eventCount + "<=-1");
                        if (eventCount <= -com.nortafen.m2m.internal.State.BLE_OBTAIN_TOL) {
                            if (eventCount == -com.nortafen.m2m.internal.State.BLE_OBTAIN_TOL) {
                                sendDeviceLogEntryBLE(event.toString());
                                com.nortafen.m2m.internal.State.singleton().setBleLastObtained(context, eventCount - 1);
                            }
                        } else {

                            com.nortafen.m2m.internal.State.singleton().setBleLastObtained(context, eventCount - 1);
                        }

                    }
                }
            }
        }

        // Sends the event name as a device log entry under the ble category, signed with the
        // configured instance id.
        private void sendDeviceLogEntryBLE(String data) {
            Log.v(M2mConstants.BLESTATE_TAG, "serviceEventReceiver.sendDeviceLogEntryBLE(" + data + ")");
            Context context = this.context.getApplicationContext();
            M2MSvcConfig config = M2MSvcConfig.instance(context);
            String id = config.getInstanceId();
            String sign = config.getInstanceIdSignature();

            DeviceLogEntryNetTask.Request req =
                    new DeviceLogEntryNetTask.Request(context, id, sign, "ble", data);

            DeviceLogEntryNetTask task = new DeviceLogEntryNetTask(req);
            ExecutorUtil.executeTask(task);

        }

    };

    /**
     * The single instance that startService registers for the three timer actions.
     */
    private static final AlarmManagerSchedulerAndReceiver alarmReceiver = new AlarmManagerSchedulerAndReceiver();
    /**
     * Schedules one-shot broadcast alarms per action and runs each cycle step when its alarm
     * fires. The sleeping alarm restarts the service. The monitoring alarm ends a cycle in which
     * nothing is ranging. The ranging alarm locks, reports ranged and feral beacons, and ends the
     * cycle.
     */
    public static class AlarmManagerSchedulerAndReceiver extends BroadcastReceiver {

        private static final String TAG = AlarmManagerSchedulerAndReceiver.class.getSimpleName();

        /**
         * PendingIntents this class has scheduled and not yet seen fire or cancelled. A non-null
         * entry is how onReceive tells that a timer is still pending.
         */
        private static final HashMap<String, PendingIntent> intents = new HashMap<String, PendingIntent>();

        /**
         * later is in seconds and must stay below about 2,147,483 so that later * 1000 fits in an
         * int. An action is scheduled only if no matching PendingIntent exists yet, so a pending
         * alarm keeps its original time.
         */
        public static synchronized void schedule(Context context, String action, int later) {
            Log.v(TAG, "entering schedule(context," + action + "," + later + ")  for " + context.getPackageName());

            // While locked, every action except SLEEPING_TIMER_ACTION is dropped, so a report in
            // flight cannot be cut off by new monitoring or ranging deadlines.
            if (IBeaconConsumerService.locked()) {
                if (!action.equals(SLEEPING_TIMER_ACTION)) {
                    Log.v(TAG, "schedule() - locked, so doing nothing");
                    return;
                }
            }

            context = context.getApplicationContext();
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            M2MServiceUtil.addIntentSignature(context, intent);
            // FLAG_NO_CREATE only looks up an existing PendingIntent with the same request code
            // and intent. A non-null result means this action's alarm is still outstanding.
            PendingIntent op = PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_NO_CREATE);
            if (op == null) {
                // FLAG_ONE_SHOT lets the PendingIntent be sent once, after which the lookup above
                // no longer finds it and the action can be scheduled again.
                op = PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);

                Log.d(TAG, "schedule() - SCHEDULING \"" + action + "\" in " + later + " seconds");
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device. For later =
                // 30, the alarm fires 30000 ms after the current elapsedRealtime.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + later * 1000, op);

                intents.put(action, op);
            } else {
                Log.v(TAG, "schedule() - the intent " + action + " is already scheduled, so doing nothing");
            }

        }

        /**
         * Only alarms recorded in intents are cancelled, and the entry is removed at the same
         * time. An unknown action does nothing.
         */
        public static void cancel(Context context, String action) {
            Log.v(TAG, "entering cancel()");
            if (intents.get(action) != null) {
                AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(ALARM_SERVICE);
                alarmManager.cancel(intents.remove(action));
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BROADCASTS", String.format("IBeaconConsumerService$AlarmManagerSchedulerAndReceiver::onReceive() - receiving action %s, for package %s", intent.getAction(), intent.getPackage()));
            if (!context.getPackageName().equals(intent.getPackage())) {
                Log.w(TAG, String.format("Intent received did not match %s", context.getPackageName()));
            }
            else {

                if (!M2MServiceUtil.validateIntentSignature(context, intent)) {
                    Log.e(TAG, "Unable to validate intent signature");
                    return;
                }
                Log.v(TAG, "entering onReceive(" + intent.getAction() + ") for " + context.getPackageName());
                intents.remove(intent.getAction());
                Context appContext = context.getApplicationContext();

                M2MSvcConfig config = M2MSvcConfig.instance(appContext);

                if (intent.getAction().equals(SLEEPING_TIMER_ACTION)) {
                    // Starts the next cycle. It also runs when startSleeping stopped the service
                    // only moments earlier.
                    startService(appContext);
                }
                if (intent.getAction().equals(MONITORING_TIMER_ACTION)) {
                    // If the ranging timer is still pending, it ends this cycle instead, so the
                    // monitoring timer does nothing.
                    if (intents.get(RANGING_TIMER_ACTION) != null) {
                        return;
                    }

                    reportFeralBeacons(appContext);
                    startSleeping(appContext);
                    // Monitoring-only cycles end here: beacons seen through didSeeFeralBeacon are
                    // reported, the service stops and sleeps, and the lock is released.
                    unlock(); //safe to unlock it after monitoring timer also, since the ranging timer should be done
                }
                if (intent.getAction().equals(RANGING_TIMER_ACTION)) {

                    boolean doUnlock = false;
                    // lock and locked are static synchronized methods on this same class object,
                    // so holding it here makes the check and the lock one atomic step. A second
                    // ranging alarm that fires meanwhile returns without doing anything.
                    synchronized (IBeaconConsumerService.class) {
                        if (locked()) {
                            Log.v(TAG, "onReceive() - Already locked, so not doing this again.");
                            return;
                        }
                        lock();
                    }

                    try {
                        // Cancelling the monitoring timer keeps it from ending the next cycle
                        // separately after this one has already slept.
                        if (intents.get(MONITORING_TIMER_ACTION) != null) {
                            cancel(context, MONITORING_TIMER_ACTION);
                        }

                        synchronized (iBeaconRanged) {
                            if (iBeaconRanged.size() > 0) {
                                Log.d(TAG, "onReceive() - Calling /i-beacon/notify with " + iBeaconRanged.size() + " iBeacons");

                                // Cooldowns are set for every key in the batch before sending, so
                                // the range notifier skips these beacons for the cooldown seconds
                                // whether or not the request succeeds.
                                synchronized(iBeaconCooldown) {
                                    for (String key : iBeaconRanged.keySet()) {
                                        Log.v(TAG, "onReceive() - adding " + key + " to the cooldown map");
                                        iBeaconCooldown.put(key, new Date(System.currentTimeMillis() + config.getIBeaconCooldown() * 1000));
                                    }
                                }
                                String id = config.getInstanceId();
                                String sign = config.getInstanceIdSignature();
                                IBeaconNotifyNetTask.Request request = new IBeaconNotifyNetTask.Request(context, id, sign, iBeaconRanged.values());
                                IMLocation loc = com.nortafen.m2m.internal.State.singleton().getGeofence_most_recent();
                                if(loc != null) {
                                    request.latitude = loc.getLatitude();
                                    request.longitude = loc.getLongitude();
                                }
                                else {
                                    request.latitude = 0.0;
                                    request.longitude = 0.0;
                                }
                                // The ranged buffer is cleared only after the request has been
                                // built from its values.
                                iBeaconRanged.clear();
                                IBeaconNotifyNetTask task = new IBeaconNotifyNetTask(request);
                                // From here the lock is released by iBeaconNotifyListener once the
                                // response arrives, not by this method.
                                task.addListener(iBeaconNotifyListener);
                                ExecutorUtil.executeTask(task);

                                // Now send the feral beacons
                                reportFeralBeacons(appContext);

                            } else {
                                Log.d(TAG, "onReceive() - No iBeacons ranged, so not calling /i-beacon/notify");
                                // With nothing to send, no listener would unlock, so the unlock
                                // happens here.
                                doUnlock = true;
                                unlock();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onReceive() - Exception trying to kick-off the /i-beacon/notify request", e);
                        doUnlock = true;
                        unlock();
                    } finally {
                        // Every path after taking the lock ends the cycle and schedules the
                        // sleeping alarm. That alarm is exempt from the lock, so the next cycle is
                        // scheduled even while a report is in flight.
                        startSleeping(appContext);
                        if (doUnlock) {
                            unlock();
                        }
                    }
                }
            }
        }

    }

    /**
     * Attached to each exit notification. Each handler only forwards to the base listener.
     */
    private static final NetworkTask.Listener<IBeaconNotifyExitNetTask.Request, IBeaconNotifyExitNetTask.Result> iBeaconNotifyExitListener =
            new NetworkTask.Listener<IBeaconNotifyExitNetTask.Request, IBeaconNotifyExitNetTask.Result>() {
                @Override
                public void onSuccess(HttpResponse response, IBeaconNotifyExitNetTask.Request params, IBeaconNotifyExitNetTask.Result result) {
                    super.onSuccess(response, params, result);
                }

                @Override
                public void onError(HttpResponse response, IBeaconNotifyExitNetTask.Request params) {
                    super.onError(response, params);
                }

                @Override
                public void onException(NetworkTask.Exception exception, IBeaconNotifyExitNetTask.Request params) {
                    super.onException(exception, params);
                }
            };

    /**
     * On a successful notify whose status result is 1, this builds an advertiser decision request
     * from the stored publisher and advertiser preferences and runs it with the configured
     * decision interval. Success, error and exception each end with unlock, so the cycle lock is
     * released as soon as the notify response arrives.
     */
    private static final NetworkTask.Listener<IBeaconNotifyNetTask.Request, IBeaconNotifyNetTask.Result> iBeaconNotifyListener =
            new NetworkTask.Listener<IBeaconNotifyNetTask.Request, IBeaconNotifyNetTask.Result>() {
                @Override
                public void onSuccess(HttpResponse response, IBeaconNotifyNetTask.Request params, IBeaconNotifyNetTask.Result result) {
                    super.onSuccess(response, params, result);

                    M2MSvcConfig config = M2MSvcConfig.instance(params.context.getApplicationContext());

                    if (result.status != null && result.status.result == 1) {
                        try {
                            //KickOff the async task for advertisemnet request

                            AdvertiserDecisionNetTask.Request req = new AdvertiserDecisionNetTask.Request(params.context);
                            req.instanceId = config.getInstanceId();
                            req.instanceIdSignature = config.getInstanceIdSignature();

                            //Set the parameters from advertiser preferences
                            if(com.nortafen.m2m.internal.State.singleton().getPublisherLink() == null) {
                                req.publisherLink = false;
                            }
                            else {
                                req.publisherLink = true;
                            }
                            if(com.nortafen.m2m.internal.State.singleton().getPublisherNotify() == null) {
                                req.publisherPush = false;
                            }
                            else {
                                req.publisherPush = true;
                            }
                            req.advertiserPush = com.nortafen.m2m.internal.State.singleton().isAdNotify();

                            if(com.nortafen.m2m.internal.State.singleton().getM2mKeywords() != null) {
                                try {
                                    // Stored keywords are parsed as JSON and written back as a
                                    // string. Text that does not parse is logged and leaves
                                    // jsonKeyWords unset, and the decision request is still sent.
                                    JSONObject json = new JSONObject(com.nortafen.m2m.internal.State.singleton().getM2mKeywords());
                                    String jsonString = json.toString();
                                    req.jsonKeyWords = jsonString;
                                    Log.d(TAG, "json for keyowrds is "+jsonString);
                                }
                                catch (Exception ex) {
                                    Log.e(TAG, "Exception",ex);
                                }
                            }

                            AdvertiserDecisionNetTask task = new AdvertiserDecisionNetTask(req);
                            task.addListener(advertiserDecisionListener);
                            // getDecisionInterval is passed through to ExecutorUtil.executeTask
                            // with the task.
                            ExecutorUtil.executeTask(task, config.getDecisionInterval());

                        }
                        catch(Exception e) {
                            Log.e(TAG, "Exception", e);
                        }
                    }
                    // This runs even when a decision task was just started. When that task's
                    // listener calls unlock later, it finds the flag already clear unless a new
                    // lock was taken meanwhile.
                    unlock();
                }

                @Override
                public void onError(HttpResponse response, IBeaconNotifyNetTask.Request params) {
                    super.onError(response, params);
                    unlock();
                }

                @Override
                public void onException(NetworkTask.Exception exception, IBeaconNotifyNetTask.Request params) {
                    super.onException(exception, params);
                    unlock();
                }
            };
    /**
     * Each handler runs the base behaviour inside try and unlocks in finally, so an exception in
     * the base listener still releases the lock.
     */
    private static final NetworkTask.Listener<AdvertiserDecisionNetTask.Request, AdvertiserDecisionNetTask.Result> advertiserDecisionListener =
            new AdvertisingDecisionListener(NOTIFICATION_ID) {
                @Override
                public void onSuccess(HttpResponse response, AdvertiserDecisionNetTask.Request params, AdvertiserDecisionNetTask.Result result) {
                    try {
                        super.onSuccess(response, params, result);
                    }
                    finally {
                        unlock();
                    }

                }
                @Override
                public void onError(HttpResponse response, AdvertiserDecisionNetTask.Request params) {
                    try {
                        super.onError(response, params);
                    }
                    finally {
                        unlock();
                    }
                }
                @Override
                public void onException(NetworkTask.Exception exception, AdvertiserDecisionNetTask.Request params) {
                    try {
                        super.onException(exception, params);
                    }
                    finally {
                        unlock();
                    }

                }
            };

    /**
     * The cycle lock. It is read and written only through the static synchronized methods below,
     * which use the class monitor.
     */
    private static boolean locked = false;
    /**
     * Idempotent: a second call only logs.
     */
    private static synchronized void lock() {
        if (IBeaconConsumerService.locked()) {
            Log.v(TAG, "ALREADY LOCKED!!!!!");
        }
        else {
            Log.v(TAG, "LOCK()!!!!!");
            locked = true;
        }
    }
    /**
     * Idempotent: calling it while unlocked only logs, so the several listeners that unlock on one
     * path do no harm.
     */
    private static synchronized void unlock() {
        if (!IBeaconConsumerService.locked()) {
            Log.v(TAG, "ALREADY UNLOCKED!!!!!");
        }
        else {
            Log.v(TAG, "UNLOCK()!!!!!");
            locked = false;
        }
    }

    private static synchronized boolean locked() {
        Log.v(TAG, "LOCKED() ?= " + (locked ? "LOCKED" : "UNLOCKED"));
        return locked;
    }

    /**
     * An instance field whose callbacks call this instance's startRangingFor, stopRangingFor and
     * initiateNotifyExit, which use this instance's iBeaconManager.
     */
    private MonitorNotifier monitorNotifier = new MonitorNotifier() {
        @Override
        public void didEnterRegion(Region region) {

            Log.v(M2mConstants.MONITORING_TAG, "MonitorNotifier::didEnterRegion(" + region + ")");

            String key = uuidKeyFor(region);
            // Holding regionsRanging during startRangingFor is allowed because that method locks
            // the same monitor again.
            synchronized (regionsRanging) {
                if (regionsRanging.containsKey(key)) {
                    Log.d(M2mConstants.RANGING_TAG, "MonitorNotifier:: Already ranging operation for " + key );
                }
                else {
                    Region uuidRegion = new Region(key.toUpperCase(), key.toUpperCase(), null, null);
                    startRangingFor(uuidRegion);
                }
            }
        }

        @Override
        public void didExitRegion(Region region) {
            Log.v(M2mConstants.MONITORING_TAG, "MonitorNotifier::didExitRegion(" + region + ")");

            stopRangingFor(region);
            initiateNotifyExit(region);
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
            Log.v(M2mConstants.MONITORING_TAG, "MonitorNotifier::didDetermineStateForRegion(" + state + "," + region + ")");
        }

        @Override
        public void didSeeFeralBeacon(IBeacon iBeacon) {
            synchronized(feralBeacons) {
                String key = keyFor(iBeacon);
                if (feralBeacons.containsKey(key)) {
                    Log.d(M2mConstants.FERALBEACON_TAG, key + "already exists");
                } else {
                    Log.d(M2mConstants.FERALBEACON_TAG, "adding " + key + "to feral beacon list");
                    feralBeacons.put(key, new com.nortafen.m2m.internal.data.IBeacon(iBeacon));
                }
            }
        }

    };

    /**
     * Records the ranged region if its upper-cased unique id is missing, then buffers each ranged
     * beacon once per cycle unless its cooldown is still running. iBeaconRanged is locked before
     * iBeaconCooldown, the same order the ranging alarm uses.
     */
    private RangeNotifier rangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
            Log.v(M2mConstants.RANGING_TAG, "didRangeBeaconsInRegion " + iBeacons.size()+ " iBeacons in Region " + region);
            synchronized(regionsRanging) {
                // A region ranged under an id that is not yet in the map is added here, which also
                // makes updateState report RANGING.
                if(!regionsRanging.containsKey(region.getUniqueId().toUpperCase())) {
                    regionsRanging.put(region.getUniqueId().toUpperCase(), region);
                }
            }

            for (IBeacon iBeacon : iBeacons) {
                String key = keyFor(iBeacon);

                synchronized(iBeaconRanged) {

                    synchronized(iBeaconCooldown) {
                        // A beacon reported at time T with a 300-second cooldown is skipped until
                        // T+300 s. The first sighting after that removes the entry and buffers the
                        // beacon again.
                        if (iBeaconCooldown.containsKey(key)) {
                            Date cooldownTime = iBeaconCooldown.get(key);
                            Date now = new Date();
                            if (now.after(cooldownTime)) {
                                Log.d(M2mConstants.RANGING_TAG, "IBeacon " + key + " has been cool for " + (now.getTime() - cooldownTime.getTime()) + " milliseconds now.");
                                iBeaconCooldown.remove(key);
                            } else {
                                Log.d(M2mConstants.RANGING_TAG, "IBeacon " + key + " has NOT cooled down yet, still " + (cooldownTime.getTime() - now.getTime()) + " milliseconds to go.");
                                continue;
                            }
                        }
                    }
                    if (!iBeaconRanged.containsKey(key)) {
                        Log.v(M2mConstants.RANGING_TAG, "iBeacon " + key + " will be sent to the /i-beacon/notify endpoint.");
                        com.nortafen.m2m.internal.data.IBeacon foundIbeacon = new com.nortafen.m2m.internal.data.IBeacon(iBeacon);
                        // The timestamp is in seconds and marks the first sighting in this cycle.
                        // Later sightings of the same key do not change it.
                        foundIbeacon.setTimestamp(new Date().getTime() / 1000);
                        iBeaconRanged.put(key, foundIbeacon);
                    }
                    else {
                        Log.v(M2mConstants.RANGING_TAG, "iBeacon " + key + " already to be sent to the /i-beacon/notify endpoint.");
                    }
                }
            }
        }
    };
    /**
     * Receives the time the previous state began, the previous state and the new state.
     */
    public static interface OnStateChangeListener {

        void onStateChange(Date lastChange, State previousState, State newState);

    }
    /**
     * A plain LinkedList with no synchronization of its own. setState iterates it while building
     * tasks.
     */
    private static LinkedList<OnStateChangeListener> stateChangeListeners = new LinkedList<OnStateChangeListener>();
    /**
     * Duplicates are detected with equals, so a listener already in the list is not added twice.
     */
    public static void addOnStateChangeListener(OnStateChangeListener listener) {
        if (!stateChangeListeners.contains(listener)) {
            stateChangeListeners.add(listener);
        }
    }

    /**
     * Returns whether the listener was in the list.
     */
    public static boolean removeOnStateChangeListener(OnStateChangeListener listener) {
        return stateChangeListeners.remove(listener);
    }

    /**
     * The state is read while holding both region maps' monitors, regionsRanging's first, as
     * everywhere both are held.
     */
    public static State getState() {
        synchronized (regionsRanging) {
            synchronized (regionsMonitoring) {
                return state;
            }
        }

    }

    /**
     * Does nothing when the state is unchanged. Otherwise it records the transition and wraps each
     * listener in a task that catches and logs its exceptions, so one failing listener cannot stop
     * the others, and hands all the tasks to ExecutorUtil.executeTasks.
     */
    private static void setState(State state) {

        if (IBeaconConsumerService.state != state) {

            // The previous values are captured in finals, so each task reports this transition
            // even if another setState runs before the task does.
            final Date lastStateChange = IBeaconConsumerService.lastStateChange;
            final State lastState = IBeaconConsumerService.state;
            IBeaconConsumerService.lastStateChange = new Date();
            IBeaconConsumerService.state = state;

            Log.v(TAG, "State " + IBeaconConsumerService.state + " at " + IBeaconConsumerService.lastStateChange);

            LinkedList<Runnable> tasks = new LinkedList<Runnable>();

            for (final OnStateChangeListener listener : stateChangeListeners) {

                tasks.add(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onStateChange(lastStateChange, lastState, state);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception executing state change listener", e);
                        }
                    }
                });

            }

            ExecutorUtil.executeTasks(tasks);

        }

    }

    /**
     * Ignored during SHUTTINGDOWN. A non-null argument is set directly. A null argument derives
     * the state: RANGING if any region is ranging, otherwise MONITORING if any is monitored,
     * otherwise unchanged. For example, one ranging region and three monitored ones give RANGING.
     */
    private void updateState(State state) {

        if (getState() != State.SHUTTINGDOWN) {

            if (state != null) {
                setState(state);
            } else {
                // Both maps are locked in the same order as getState, so this thread already holds
                // the monitors that getState would take.
                synchronized (regionsRanging) {
                    synchronized (regionsMonitoring) {
                        if (regionsRanging.size() > 0) {
                            setState(State.RANGING);
                        } else if (regionsMonitoring.size() > 0) {
                            setState(State.MONITORING);
                        }
                    }
                }
            }
        }
    }
}

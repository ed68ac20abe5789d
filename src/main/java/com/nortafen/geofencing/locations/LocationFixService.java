/*
 * Runs a repeating location-request loop. startService signs and sends a LOCATION_REQUEST_ACTION
 * intent to this IntentService, and onHandleIntent asks the GPS provider for a fix and arms an
 * alarm. The alarm's broadcast reaches Receiver, which signs and sends the same action again. The
 * first alarm after startService fires in 1 second, and later ones after the stored interval. Mode
 * and interval live in SharedPreferences named by LOG_TAG. stopService only sets a static flag, so
 * the next handled intent neither requests nor reschedules and the loop ends once the pending
 * alarm has fired.
 */
package com.nortafen.geofencing.locations;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.nortafen.geofencing.Config;
import com.nortafen.geofencing.Util;
import com.nortafen.geofencing.locations.impl.GPSLocationFixProvider;

public class LocationFixService extends IntentService {
    /**
     * Created on the main thread by a posted task; while it is still null, each handled intent
     * posts a creation instead of requesting a fix directly.
     */
    private static IMLocationFixProvider locationFixProvider;
    private static IMLocationNotifier notifier;
    private static String LOG_TAG = LocationFixService.class.getCanonicalName();

    public static String LOCATION_REQUEST_RECEIVER_ACTION = LocationFixService.class.getCanonicalName() + ".LOCATION_REQUEST_RECEIVER_ACTION";
    public static String LOCATION_REQUEST_ACTION = LocationFixService.class.getCanonicalName() + ".LOCATION_REQUEST_ACTION";

    public LocationFixService() { super(LocationFixService.class.getSimpleName()); }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registered at runtime by scheduleLocationRequest so the alarm broadcast has a receiver;
     * keeping one static instance lets the previous registration be removed first.
     */
    private static Receiver alarmReceiver = new Receiver();

    /**
     * Read by onHandleIntent and scheduleLocationRequest, and reset to false by startService so a
     * stopped loop can be restarted.
     */
    private static boolean shouldStop = false;

    public static void startService(Context context) {
        Util.Log(LOG_TAG, "kicking off the location fix service");
        shouldStop = false;

        // update the config
        Config config = Config.load(context.getApplicationContext());
        config.save();

        Intent intent = new Intent(context, LocationFixService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(LOCATION_REQUEST_ACTION);
        // Marks the first request, so onHandleIntent arms the next alarm after 1 second instead of
        // the stored interval.
        intent.putExtra("fromStartService", true);

        // Signed so that the validateIntentSignature check in onHandleIntent accepts it; an intent
        // with this action but no valid signature is dropped there.
        Util.addIntentSignature(context, intent);
        context.startService(intent);
    }

    public static void stopService() {
        shouldStop = true;
    }

    public static boolean shouldStop() {
        return shouldStop;
    }

    private static void scheduleLocationRequest(Context context, boolean is_new_send) {
        if (shouldStop() == false) {
            // Example: with the default interval of 300, the alarm fires 300 * 1000 = 300000 ms
            // after the current elapsedRealtime; a fresh start uses 1 second.
            int time = is_new_send ? 1 : getCurrentInterval(context);
            Util.Log(LOG_TAG, "requesting a location update in " + time + " seconds");
            Intent intent = new Intent(LOCATION_REQUEST_RECEIVER_ACTION);
            intent.setPackage(context.getPackageName());
            Util.addIntentSignature(context, intent);
            // The fixed request code 123 with FLAG_CANCEL_CURRENT replaces any earlier pending
            // broadcast for this intent, so only one alarm is outstanding at a time.
            PendingIntent pending_intent = PendingIntent.getBroadcast(context, 123, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device when the alarm is due.
            manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time * 1000, pending_intent);

            try {
                // Unregistering first avoids a double registration; on the first pass the receiver
                // is not registered yet, and the exception that throws is ignored.
                context.unregisterReceiver(alarmReceiver);
            } catch(Exception e) {}

            IntentFilter filter = new IntentFilter();
            filter.addAction(LOCATION_REQUEST_RECEIVER_ACTION);
            context.registerReceiver(alarmReceiver, filter);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(LOCATION_REQUEST_ACTION)) {
            if (!Util.validateIntentSignature(this, intent)) {
                Log.e(LOG_TAG, "Unable to validate intent signature");
                return;
            }

            if (shouldStop() == false) {
                final Context context = getApplicationContext();
                final IMLocationFixProvider.Mode mode;
                // An explicit mode extra overrides the stored mode; its value must be an exact
                // Mode name, or valueOf throws IllegalArgumentException.
                if (intent.hasExtra("mode")) {
                    mode = IMLocationFixProvider.Mode.valueOf(intent.getStringExtra("mode"));
                } else {
                    mode = LocationFixService.getCurrentMode(context);
                }
                if (locationFixProvider == null) {
                    // The provider is built on the main looper and onHandleIntent does not wait
                    // for it, so the first fix is requested from the CONNECTED callback rather
                    // than here.
                    Handler mainHandler = new Handler(context.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Util.Log(LOG_TAG, "instantiating new IMLocationFixProvider instance");
                            locationFixProvider = GPSLocationFixProvider.singleton(context, new GPSLocationFixProvider.ConnectStatusHandler() {
                                @Override
                                public void onConnectStatusChange(GPSLocationFixProvider.ConnectStatus status) {
                                    if (status == GPSLocationFixProvider.ConnectStatus.CONNECTED) {
                                        // Uses the mode chosen for the intent that led to creating
                                        // the provider.
                                        locationFixProvider.requestLocation(mode);
                                    }
                                }
                            });
                            notifier = new IMLocationNotifier(context, locationFixProvider);
                            // Starts the Play Services connection; when it succeeds, the handler
                            // above issues the request.
                            locationFixProvider.onStart(getCurrentMode(context));
                        }
                    });
                } else {
                    locationFixProvider.requestLocation(mode);
                }
                // Intents from Receiver carry no fromStartService extra, so they default to false
                // and use the stored interval.
                if (intent.getBooleanExtra("fromStartService", false)) {
                    scheduleLocationRequest(context, true);
                } else {
                    scheduleLocationRequest(context, false);
                }
            }
        }
    }

    public static IMLocationFixProvider.Mode getCurrentMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        // When nothing is stored yet, BALANCED is returned.
        return IMLocationFixProvider.Mode.valueOf(prefs.getString("currentMode", IMLocationFixProvider.Mode.BALANCED.name()));
    }
    public static void setCurrentMode(Context context, IMLocationFixProvider.Mode mode) {
        SharedPreferences prefs = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        // commit() writes synchronously before returning.
        prefs.edit().putString("currentMode", mode.name()).commit();
    }

    public static int getCurrentInterval(Context context) {
        // Seconds between requests, 300 when never set; it is read only when an alarm is armed, so
        // a change takes effect at the next rescheduling.
        return context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE).getInt("currentInterval", 300);
    }

    public static void setCurrentInterval(Context context, int delay) {
        SharedPreferences prefs = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        prefs.edit().putInt("currentInterval", delay).commit();
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BROADCASTS", String.format("LocationFixService$Receiver::onReceive() - receiving action %s, for package %s", intent.getAction(), intent.getPackage()));
            // The explicit package is checked before the signature, so broadcasts with no package
            // or another app's package are dropped.
            if(!context.getPackageName().equals(intent.getPackage())) {
                Log.w(LOG_TAG, String.format("Intent received did not match %s", context.getPackageName()));
                return;
            } else if (!Util.validateIntentSignature(context, intent)) {
                Log.e(LOG_TAG, "Unable to validate intent signature");
                return;
            }
            Log.i(LOG_TAG, "Broadcast recd");

            // now send the intent to the lfs
            Intent intent2 = new Intent(context, LocationFixService.class);
            intent2.setPackage(context.getPackageName());
            intent2.setAction(LOCATION_REQUEST_ACTION);

            Util.addIntentSignature(context, intent2);
            context.startService(intent2);
        }
    }

    /**
     * Overrides both action strings with the service's manifest meta-data when present. It must
     * run before the first intent or filter is built, or they will use different actions. metaData
     * is null when the entry declares none, and both actions then stay as they are.
     */
    public static void updateStaticVars(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // getServiceInfo throws NameNotFoundException when the service is not declared for
            // this package; that is caught below and both actions keep their defaults.
            Bundle bundle = pm.getServiceInfo(new ComponentName(context, LocationFixService.class), PackageManager.GET_META_DATA).metaData;

            if(bundle == null) return;
            String tmp;
            tmp = bundle.getString("LOCATION_REQUEST_ACTION");
            if(tmp != null) LOCATION_REQUEST_ACTION = tmp;

            tmp = bundle.getString("LOCATION_REQUEST_RECEIVER_ACTION");
            if(tmp != null) LOCATION_REQUEST_RECEIVER_ACTION = tmp;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}

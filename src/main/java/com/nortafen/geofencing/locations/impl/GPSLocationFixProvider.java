/*
 * Wraps a Google Play Services GoogleApiClient as a single shared location provider. onStart
 * checks that Play Services is available and connects, and connection callbacks are passed on to a
 * ConnectStatusHandler. requestLocation runs on a one-thread scheduler and asks the fused location
 * API for a single update, delivered to locationListener on a dedicated looper thread. The
 * listener discards fixes worse than the configured accuracy until a timeout passes.
 * notifyListenersOf then stores the fix and runs each registered listener on the scheduler,
 * waiting for all of them, while waitingForConnect keeps requests from running during a connect
 * started by onStart.
 */
package com.nortafen.geofencing.locations.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.nortafen.geofencing.Config;
import com.nortafen.geofencing.Util;
import com.nortafen.geofencing.locations.IMLocation;
import com.nortafen.geofencing.locations.IMLocationChangeListener;
import com.nortafen.geofencing.locations.IMLocationFixProvider;
import com.nortafen.geofencing.locations.LocationFixService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GPSLocationFixProvider implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        IMLocationFixProvider {

    private static String LOG_TAG = GPSLocationFixProvider.class.getCanonicalName();

    /**
     * Reported through ConnectStatusHandler: CONNECTED and FAILED come from the connect callbacks,
     * DISCONNECTED from suspension, and UNAVAILABLE from onStart when Play Services is missing.
     */
    public enum ConnectStatus {
        CONNECTED,
        DISCONNECTED,
        UNAVAILABLE,
        FAILED
    }

    public interface ConnectStatusHandler {
        void onConnectStatusChange(ConnectStatus status);
    }

    public static final String IM_LFP_ACTION = GPSLocationFixProvider.class.getCanonicalName() + ".IM_LFP_ACTION";
    public static final int IM_LFP_REQUEST_LOCATION = 234534;

    private ConnectStatusHandler connectStatusHandler;
    /**
     * Created by singleton() and shared by all callers; instance() returns it, or null before
     * singleton() has run.
     */
    private static GPSLocationFixProvider singleton;

    private IMLocation lastLocation;
    private GoogleApiClient mGoogleApiClient;
    private Context context;
    /**
     * Guards waitingForConnect, which is reassigned and so cannot serve as its own lock.
     */
    private Object waitingForConnectLock = new Object();
    /**
     * True between connect() in onStart and onConnected or onConnectionFailed. Requests scheduled
     * in that window are dropped, and the CONNECTED handler issues the request instead.
     */
    private Boolean waitingForConnect = false;
    /**
     * A single thread, so location requests and listener notifications run one at a time in the
     * order they were submitted.
     */
    private final ScheduledExecutorService scheduler;

    private ConnectStatus connectStatus = ConnectStatus.DISCONNECTED;

    /**
     * A concurrent set, so listeners may register or unregister while notifyListenersOf is
     * iterating over it.
     */
    private Set<IMLocationChangeListener> locationChangeListeners = Collections.newSetFromMap(new ConcurrentHashMap<IMLocationChangeListener, Boolean>());

    /**
     * Runs a Looper on which fused location updates are delivered; getLooper blocks its callers
     * until run has prepared that looper.
     */
    private static class LocationListenerLooperThread extends Thread {
        /**
         * Holds the looper once run has created it; while the list is empty, getLooper keeps
         * waiting.
         */
        private List<Looper> looper = new ArrayList<Looper>();

        public LocationListenerLooperThread(String name) {
            super(name);
        }

        public void run() {
            Looper.prepare();
            synchronized (this) {
                looper.add(Looper.myLooper());
                // Wakes any getLooper caller that began waiting before the looper existed.
                notifyAll();
            }
            Looper.loop();
        }

        public Looper getLooper() {
            synchronized (this) {
                while (looper.size() == 0) {
                    try {
                        // An interrupt is ignored and the loop waits again, so getLooper returns
                        // only once a looper exists.
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            return looper.get(0);
        }
    }

    /**
     * Static and started by the constructor; Thread.start throws IllegalThreadStateException on a
     * second call, so the constructor may run only once, which singleton() ensures.
     */
    private static LocationListenerLooperThread locationListenerLooperThread = new LocationListenerLooperThread("inMarket Location Looper");

    public LocationListener locationListener = new LocationListener() {
        // Start of the current run of fixes that were too inaccurate, or null when no such run is
        // in progress.
        private Date firstRefreshSeekingDesiredAccuracy = null;

        @Override
        public void onLocationChanged(Location loc) {
            Config config = Config.load(context);
            // getAccuracy is a radius in meters, so a larger value means a worse fix; the config
            // is reloaded for every fix.
            if (loc.getAccuracy() > config.desiredAccuracy) {
                boolean tryAgain = false;
                // try again if within the retry window
                if (firstRefreshSeekingDesiredAccuracy == null) {
                    firstRefreshSeekingDesiredAccuracy = new Date();
                    tryAgain = true;
                } else if (firstRefreshSeekingDesiredAccuracy.getTime() + (config.desiredAccuracyTimeout * 1000) > new Date().getTime()) {
                    tryAgain = true;
                }

                if (tryAgain) {
                    // request location again
                    instance().requestLocation(LocationFixService.getCurrentMode(context));
                    // return because we don't want to notify listeners of an inaccurate fix
                    return;
                }
            }
            // Clears the window so the next poor fix starts a fresh timeout.
            firstRefreshSeekingDesiredAccuracy = null;
            Log.i(LOG_TAG, String.format("geofencing: lat,lon=%f,%f acc:%f", loc.getLatitude(), loc.getLongitude(),
                            loc.getAccuracy()));
            notifyListenersOf(loc);
        }
    };

    public void notifyListenersOf(Location loc) {
        // Works on the singleton, which is this same object when the call comes from
        // locationListener.
        final GPSLocationFixProvider instance = instance();

        instance.lastLocation = new IMLocation(loc);

        Set<ScheduledFuture> futures = new HashSet<ScheduledFuture>();
        for (final IMLocationChangeListener listener : instance.locationChangeListeners) {
            // Each listener runs on the scheduler with no delay; the futures are kept so this
            // method can wait for all of them.
            futures.add(instance.scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChange(lastLocation);
                }
            }, 0, TimeUnit.MILLISECONDS));
        }
        Util.Log(LOG_TAG, "last location in Receiver: "
                + instance.lastLocation.userLatitude + ","
                + instance.lastLocation.userLongitude);
        try {
            // Waits for every listener before returning; an exception thrown by one listener is
            // printed, and the remaining listeners are still awaited.
            for (ScheduledFuture future : futures) {
                try {
                    future.get();
                } catch (ExecutionException ee) {
                    ee.printStackTrace();
                } catch (NullPointerException npe) {
                }
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        futures.clear();
    }

    public static synchronized GPSLocationFixProvider singleton(Context context, ConnectStatusHandler connectStatusHandler)
    {
        // The context and first handler are used only when the instance is created; later calls
        // only replace the handler, and only when a non-null one is given.
        if(singleton == null) {
            singleton = new GPSLocationFixProvider(context, connectStatusHandler);
        }
        if(connectStatusHandler != null) {
            singleton.connectStatusHandler = connectStatusHandler;
        }
        return singleton;
    }

    public static synchronized GPSLocationFixProvider instance() {
        return singleton != null ? singleton : null;
    }

    private GPSLocationFixProvider(Context context, ConnectStatusHandler connectStatusHandler) {
        locationListenerLooperThread.start();
        this.connectStatusHandler = connectStatusHandler;

        // Create a new Google Play Services location client
        // using this class (which implements the connection
        // listener and failed listener interfaces)
        mGoogleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                .addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        this.context = context;
        scheduler = Executors.newScheduledThreadPool(1);
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        synchronized (waitingForConnectLock) {
            // Clearing the flag before reporting CONNECTED lets the request issued by the status
            // handler go ahead instead of being dropped.
            waitingForConnect = false;
        }
        // Display the connection status
        Util.Log(LOG_TAG, "Google Play Services connected");

        updateConnectStatus(ConnectStatus.CONNECTED);
    }

    @Override
    public void onConnectionSuspended(int i) {
        updateConnectStatus(ConnectStatus.DISCONNECTED);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        synchronized (waitingForConnectLock) {
            // Cleared on failure too, so later requests are not dropped for good; they then try
            // blockingConnect themselves.
            waitingForConnect = false;
        }
        updateConnectStatus(ConnectStatus.FAILED);
    }

    @Override
    public void onStart(Mode mode) {
        // Connect to Google Play Services if it is available
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS skips connecting; the handler receives UNAVAILABLE, so no
        // request comes through the CONNECTED path.
        if (status != ConnectionResult.SUCCESS) {
            Log.w(LOG_TAG, "Google Play Services not connected " + status);

            updateConnectStatus(ConnectStatus.UNAVAILABLE);
        } else {
            // connect
            synchronized (waitingForConnectLock) {
                // Set before connect() so that a request scheduled in the meantime is dropped
                // rather than racing the connection.
                waitingForConnect = true;
            }
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void requestLocation(final Mode mode) {
        scheduler.schedule(new Runnable() {

            @Override
            public void run() {
                // For example, BALANCED becomes PRIORITY_BALANCED_POWER_ACCURACY.
                int priority = decodeMode(mode);
                synchronized (waitingForConnectLock) {
                    if (waitingForConnect) {
                        return; // we will retry on connect.
                    }
                }
                Intent intent = new Intent(IM_LFP_ACTION);
                intent.setPackage(context.getPackageName());
                Util.addIntentSignature(context, intent);
                PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        IM_LFP_REQUEST_LOCATION, intent,
                        PendingIntent.FLAG_ONE_SHOT
                                | PendingIntent.FLAG_CANCEL_CURRENT);
                LocationRequest mLocationRequest = new LocationRequest();

                // Asks for one update only, with a 30-foot minimum displacement converted to
                // meters; further fixes come from new requests made by the service's alarm or by
                // the accuracy retry.
                mLocationRequest
                        .setSmallestDisplacement(
                                (float)Util.convertFeetToMeters(30))
                        .setPriority(priority).setNumUpdates(1);

                Log.v(LOG_TAG, String.format("creating location request - smallestDisplacement:%f, priority:%d, numUpdates:%d",
                        mLocationRequest.getSmallestDisplacement(), mLocationRequest.getPriority(), mLocationRequest.getNumUpdates()));

                boolean continueUp = true;
                if (mGoogleApiClient != null) {
                    if (!mGoogleApiClient.isConnected()) {
                        // block until the client is connected
                        mGoogleApiClient.blockingConnect();
                    }

                    // Checked again because blockingConnect can return without a connection.
                    if (mGoogleApiClient.isConnected()) {
                        // The last known location is only logged; the fix that reaches listeners
                        // comes from the update request below.
                        if (LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) != null) {
                            Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            Util.Log(LOG_TAG, "request last location : "
                                    + loc.getLatitude()
                                    + ","
                                    + loc.getLongitude());
                        } else {
                            Util.Log(LOG_TAG, "last Location is null");
                        }
                        if (continueUp) {
                            LocationServices.FusedLocationApi
                                    .requestLocationUpdates(mGoogleApiClient, mLocationRequest,
                                            locationListener,locationListenerLooperThread.getLooper());
                        }
                    } else {
                        Util.Log(LOG_TAG, "locationClient is not connected");
                    }
                } else {
                    Util.Log(LOG_TAG, "locationClient is null");
                }
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void registerListener(IMLocationChangeListener imLocationUpdateListener) {
        // Adding a listener that is already present leaves the set unchanged.
        if (!locationChangeListeners.contains(imLocationUpdateListener)) {
            locationChangeListeners.add(imLocationUpdateListener);
        }
    }

    @Override
    public void unregisterListener(IMLocationChangeListener imLocationUpdateListener) {
        if (locationChangeListeners.contains(imLocationUpdateListener)) {
            locationChangeListeners.remove(imLocationUpdateListener);
        }
    }

    private void updateConnectStatus(ConnectStatus status) {
        // The status is recorded even when no handler is set; the handler runs on whichever thread
        // delivered the callback.
        connectStatus = status;
        if(this.connectStatusHandler != null) {
            connectStatusHandler.onConnectStatusChange(status);
        }
    }

    private int decodeMode(Mode mode) {
        // Any mode other than HIGH_ACCURACY or BALANCED yields 0.
        return mode == Mode.HIGH_ACCURACY ? LocationRequest.PRIORITY_HIGH_ACCURACY :
                (mode == Mode.BALANCED) ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY :
                        0;
    }


}

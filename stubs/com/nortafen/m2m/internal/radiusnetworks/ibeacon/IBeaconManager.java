// Stand-in for the bundled iBeacon library: the app's handle on the beacon service (regions and notifiers).
package com.nortafen.m2m.internal.radiusnetworks.ibeacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.nortafen.m2m.internal.radiusnetworks.ibeacon.service.IBeaconService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class IBeaconManager {

    private static IBeaconManager instance;

    private final Map<IBeaconConsumer, ServiceConnection> consumers = new HashMap<IBeaconConsumer, ServiceConnection>();
    private final Set<Region> monitored = new CopyOnWriteArraySet<Region>();
    private final Set<Region> ranged = new CopyOnWriteArraySet<Region>();
    private MonitorNotifier monitorNotifier;
    private RangeNotifier rangeNotifier;

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new IBeaconManager();
        }
        return instance;
    }

    public synchronized void bind(final IBeaconConsumer consumer) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((IBeaconService.LocalBinder) binder).attach(IBeaconManager.this);
                consumer.onIBeaconServiceConnect();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        consumers.put(consumer, connection);
        consumer.bindService(new Intent(consumer.getApplicationContext(), IBeaconService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    public synchronized void unBind(IBeaconConsumer consumer) {
        ServiceConnection connection = consumers.remove(consumer);
        if (connection != null) {
            consumer.unbindService(connection);
        }
    }

    public synchronized boolean isBound(IBeaconConsumer consumer) {
        return consumers.containsKey(consumer);
    }

    public MonitorNotifier getMonitoringNotifier() {
        return monitorNotifier;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public RangeNotifier getRangingNotifier() {
        return rangeNotifier;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    /**
     * The library throws RemoteException when the manager is not yet bound to the service; this
     * stub only records the region, whether or not bind has completed, and the other start and
     * stop calls behave the same way.
     */
    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitored.add(region);
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitored.remove(region);
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        ranged.add(region);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        ranged.remove(region);
    }

    public Set<Region> getMonitoredRegions() {
        return monitored;
    }

    public Set<Region> getRangedRegions() {
        return ranged;
    }
}

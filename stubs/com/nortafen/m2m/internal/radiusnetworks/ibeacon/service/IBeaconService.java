// Stand-in for the bundled iBeacon library's service: scans with Android's Bluetooth LE scanner and reports what it sees.
package com.nortafen.m2m.internal.radiusnetworks.ibeacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeacon;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeaconManager;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.MonitorNotifier;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.RangeNotifier;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.Region;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IBeaconService extends Service {

    public enum IBeaconServiceEvent { BLE_ADAPTER_AVAILABLE, BLE_ADAPTER_UNAVAILABLE, BLE_ADAPTER_DEADOBJECT, BLE_ADAPTER_STOPSCANLE_NPE }

    public static final String EVENT_ACTION = "com.nortafen.m2m.internal.radiusnetworks.service.EVENT_ACTION";
    /** A region not seen for this long is left. */
    static final long EXIT_MILLIS = 10000;

    public class LocalBinder extends Binder {
        public void attach(IBeaconManager manager) {
            IBeaconService.this.manager = manager;
            startScanning();
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Region, Long> inside = new HashMap<Region, Long>();
    private IBeaconManager manager;
    private BluetoothLeScanner scanner;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            IBeacon beacon = IBeacon.fromScanResult(result);
            if (beacon != null && manager != null) {
                onBeacon(beacon);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            broadcast(IBeaconServiceEvent.BLE_ADAPTER_UNAVAILABLE);
        }
    };

    private final BroadcastReceiver adapterState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                startScanning();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                scanner = null;
                broadcast(IBeaconServiceEvent.BLE_ADAPTER_UNAVAILABLE);
            }
        }
    };

    private final Runnable exitCheck = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            for (Region region : inside.keySet().toArray(new Region[0])) {
                if (now - inside.get(region) > EXIT_MILLIS) {
                    inside.remove(region);
                    MonitorNotifier notifier = manager.getMonitoringNotifier();
                    if (notifier != null) {
                        notifier.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
                        notifier.didExitRegion(region);
                    }
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(adapterState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        handler.postDelayed(exitCheck, 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(exitCheck);
        unregisterReceiver(adapterState);
        if (scanner != null) {
            scanner.stopScan(callback);
        }
        super.onDestroy();
    }

    private void startScanning() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner next = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (next == null) {
            broadcast(IBeaconServiceEvent.BLE_ADAPTER_UNAVAILABLE);
            return;
        }
        if (scanner == null) {
            scanner = next;
            scanner.startScan(callback);
        }
        broadcast(IBeaconServiceEvent.BLE_ADAPTER_AVAILABLE);
    }

    private void onBeacon(IBeacon beacon) {
        MonitorNotifier monitor = manager.getMonitoringNotifier();
        boolean inRegion = false;
        for (Region region : manager.getMonitoredRegions()) {
            if (region.matches(beacon)) {
                inRegion = true;
                if (inside.put(region, SystemClock.elapsedRealtime()) == null && monitor != null) {
                    monitor.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
                    monitor.didEnterRegion(region);
                }
            }
        }
        if (!inRegion && monitor != null) {
            monitor.didSeeFeralBeacon(beacon);
        }
        RangeNotifier ranging = manager.getRangingNotifier();
        for (Region region : manager.getRangedRegions()) {
            if (ranging != null && region.matches(beacon)) {
                // Each sighting is reported at once as a one-beacon collection, whereas the
                // library reports once per scan cycle, with every beacon seen in the region during
                // that cycle.
                ranging.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
            }
        }
    }

    private void broadcast(IBeaconServiceEvent event) {
        sendBroadcast(new Intent(EVENT_ACTION).setPackage(getPackageName()).putExtra("event", event.name()));
    }
}

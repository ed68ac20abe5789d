package com.nortafen.m2m.internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the device can scan for iBeacons.
 */
class IBeaconUtil {

	private final Context context;

	IBeaconUtil(Context context) {
		this.context = context;
	}

	/** TRUE when Bluetooth LE is there and on, FALSE when it is off, null when the device has none. */
	Boolean verifyBluetooth() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return null;
		}
		return Boolean.valueOf(adapter.isEnabled());
	}
}

// Stand-in for the bundled iBeacon library: one beacon as read from a Bluetooth LE advertisement.
package com.nortafen.m2m.internal.radiusnetworks.ibeacon;

import android.bluetooth.le.ScanResult;

/**
 * This stub defines no equals or hashCode, so two sightings of one beacon are distinct objects,
 * while the library's IBeacon counts beacons with the same proximity UUID, major and minor as
 * equal.
 */
public class IBeacon {

    private static final int APPLE = 0x004C;

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;
    private final String macAddress;

    IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi, String macAddress) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
        this.macAddress = macAddress;
    }

    /** The iBeacon in a scan result (manufacturer data 0x004C: 0x02 0x15, UUID, major, minor, power), or null. */
    public static IBeacon fromScanResult(ScanResult result) {
        byte[] d = result.getScanRecord() == null ? null : result.getScanRecord().getManufacturerSpecificData(APPLE);
        if (d == null || d.length < 23 || d[0] != 0x02 || d[1] != 0x15) {
            return null;
        }
        StringBuilder uuid = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            uuid.append(String.format("%02x", d[i] & 0xff));
            if (i == 5 || i == 7 || i == 9 || i == 11) {
                uuid.append('-');
            }
        }
        return new IBeacon(uuid.toString(), (d[18] & 0xff) << 8 | d[19] & 0xff, (d[20] & 0xff) << 8 | d[21] & 0xff,
                d[22], result.getRssi(), result.getDevice().getAddress());
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    public String getMacAddress() {
        return macAddress;
    }
}

// Stand-in for the bundled iBeacon library: told when a monitored region is entered or left, and of beacons in none.
package com.nortafen.m2m.internal.radiusnetworks.ibeacon;

public interface MonitorNotifier {

    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);

    void didSeeFeralBeacon(IBeacon iBeacon);
}

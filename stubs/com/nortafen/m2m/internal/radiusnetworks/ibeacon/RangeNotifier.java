// Stand-in for the bundled iBeacon library: told of the beacons seen in a ranged region.
package com.nortafen.m2m.internal.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {

    void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}

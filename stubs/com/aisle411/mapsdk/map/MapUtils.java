// Stand-in for the in-store map SDK's look-ups (com.aisle411.mapsdk.map.MapUtils): a place's outline in the bundle.
package com.aisle411.mapsdk.map;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class MapUtils {

	/** The sublocation's outline (a bundle place without a map id fits every map); the whole location's when the bundle has no such sublocation; empty when neither is known. */
	public static List<PointF> getPointsFromBundle(MapBundle bundle, int mapId, int locationId, int sublocationId) {
		List<PointF> whole = new ArrayList<PointF>();
		for (MapBundle.Location l : bundle.locations) {
			if ((l.mapId == mapId || l.mapId == 0) && l.locationId == locationId) {
				if (l.sublocationId == sublocationId) {
					return new ArrayList<PointF>(l.points);
				} else if (l.sublocationId == 0) {
					whole = new ArrayList<PointF>(l.points);
				}
			}
		}
		return whole;
	}
}

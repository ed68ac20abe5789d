// Stand-in for the in-store map SDK's parsed store map (com.aisle411.mapsdk.map.MapBundle): the map's size, floor image and locations.
package com.aisle411.mapsdk.map;

import android.graphics.PointF;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MapBundle {

	/** A place on the map: a location (an aisle) or one of its sublocations (a section), as an outline of points. */
	static class Location {
		final int mapId, locationId, sublocationId;
		final List<PointF> points;

		Location(int mapId, int locationId, int sublocationId, List<PointF> points) {
			this.mapId = mapId;
			this.locationId = locationId;
			this.sublocationId = sublocationId;
			this.points = points;
		}
	}

	final float width, height;
	/** The floor plan, or null to draw the locations' outlines. */
	final File image;
	final List<Location> locations = new ArrayList<Location>();

	MapBundle(float width, float height, File image) {
		this.width = width;
		this.height = height;
		this.image = image;
	}
}

// Stand-in for the in-store map SDK's product place (com.aisle411.mapsdk.shopping.Section): a titled section with its outline on the map.
package com.aisle411.mapsdk.shopping;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class Section {

	int sublocation;
	int location;
	int mapId;
	String title;
	List<PointF> points = new ArrayList<PointF>();

	public void setSublocation(int sublocation) {
		this.sublocation = sublocation;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;
	}

	public void setPoints(List<PointF> points) {
		this.points = points;
	}

	/** Where the section's pin stands: the middle of its outline, or null when the map doesn't know it. */
	PointF pin() {
		if (points == null || points.isEmpty()) {
			return null;
		}
		PointF c = new PointF();
		for (PointF p : points) {
			c.offset(p.x / points.size(), p.y / points.size());
		}
		return c;
	}
}

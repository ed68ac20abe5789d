// Stand-in for the in-store map SDK's map settings (com.aisle411.mapsdk.map.MapController).
package com.aisle411.mapsdk.map;

public class MapController {

	private final MapView view;
	boolean compassEnabled = true;

	MapController(MapView view) {
		this.view = view;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
		view.invalidate();
	}
}

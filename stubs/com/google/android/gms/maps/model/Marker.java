// Stand-in for a Google Maps marker (com.google.android.gms.maps.model.Marker): what the map keeps of each added marker.
package com.google.android.gms.maps.model;

public final class Marker {

	public final LatLng position;
	public final String title;
	public final String snippet;
	public final BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		if (options.position == null) {
			throw new IllegalArgumentException("marker needs a position");
		}
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public String getSnippet() {
		return snippet;
	}
}

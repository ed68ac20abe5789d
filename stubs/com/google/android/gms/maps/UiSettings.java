// Stand-in for Google Maps' control settings (com.google.android.gms.maps.UiSettings).
package com.google.android.gms.maps;

public final class UiSettings {

	boolean zoomControlsEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}

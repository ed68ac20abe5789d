// Stand-in for the Google Maps renderer (com.google.android.gms.maps.GoogleMap): keeps markers, camera and listeners, draws the markers.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, the camera target and zoom, and an info-window listener, and draws only a plain
 * background, the markers and one info window: no tiles, zoom controls, location dot or pan and
 * pinch gestures, unlike the library.
 */
public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private OnInfoWindowClickListener infoWindowClickListener;
	private boolean myLocationEnabled;
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private Marker selected;
	private MapSurface surface;

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Only stored; the library draws a location layer and throws SecurityException without
	 * location permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		redraw();
		return marker;
	}

	public void clear() {
		markers.clear();
		selected = null;
		redraw();
	}

	/** Bounds are fitted into the update's size, or into the map's own size, which needs the map laid out. */
	public void moveCamera(CameraUpdate update) {
		if (update.bounds == null) {
			target = update.target;
			zoom = update.zoom;
		} else {
			int w = update.width, h = update.height;
			if (w == 0 && (surface == null || surface.getWidth() == 0)) {
				throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
			} else if (w == 0) {
				w = surface.getWidth();
				h = surface.getHeight();
			}
			double west = x(update.bounds.southwest.longitude), east = x(update.bounds.northeast.longitude);
			double north = y(update.bounds.northeast.latitude), south = y(update.bounds.southwest.latitude);
			target = new LatLng(latitude((north + south) / 2), (update.bounds.southwest.longitude + update.bounds.northeast.longitude) / 2);
			double scale = Math.min((w - 2 * update.padding) / Math.max(east - west, 1e-9), (h - 2 * update.padding) / Math.max(south - north, 1e-9));
			zoom = (float) Math.max(0, Math.min(21, Math.log(scale) / Math.log(2)));
		}
		redraw();
	}

	/** Web Mercator x of a longitude at zoom 0, in 256-pixel tiles. */
	private static double x(double longitude) {
		return (longitude + 180) / 360 * 256;
	}

	private static double y(double latitude) {
		double phi = Math.toRadians(latitude);
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * 256;
	}

	private static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / 256))));
	}

	private void redraw() {
		if (surface != null) {
			surface.invalidate();
		}
	}

	View createView(Context context) {
		surface = new MapSurface(context);
		return surface;
	}

	/** The map's screen: markers at their projected places; a tap shows a marker's info window, a tap on that window reports it. */
	private final class MapSurface extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		MapSurface(Context context) {
			super(context);
			paint.setTextSize(28);
		}

		private float screenX(LatLng p) {
			return (float) ((x(p.longitude) - x(target.longitude)) * Math.pow(2, zoom) + getWidth() / 2f);
		}

		private float screenY(LatLng p) {
			return (float) ((y(p.latitude) - y(target.latitude)) * Math.pow(2, zoom) + getHeight() / 2f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.rgb(229, 227, 223));
			for (Marker m : markers) {
				float mx = screenX(m.position), my = screenY(m.position);
				Drawable icon = m.icon == null ? null : getContext().getDrawable(m.icon.resourceId);
				if (icon != null) {
					int w = Math.max(icon.getIntrinsicWidth(), 24), h = Math.max(icon.getIntrinsicHeight(), 24);
					icon.setBounds((int) mx - w / 2, (int) my - h, (int) mx + w / 2, (int) my);
					icon.draw(canvas);
				} else {
					paint.setColor(Color.RED);
					canvas.drawCircle(mx, my, 12, paint);
				}
			}
			// A marker lacking both title and snippet still gets a window reading null; the
			// library shows none then.
			if (selected != null) {
				float mx = screenX(selected.position), my = screenY(selected.position) - 60;
				paint.setColor(Color.WHITE);
				canvas.drawRect(mx - 200, my - 70, mx + 200, my, paint);
				paint.setColor(Color.BLACK);
				canvas.drawText(String.valueOf(selected.title), mx - 190, my - 40, paint);
				canvas.drawText(String.valueOf(selected.snippet), mx - 190, my - 10, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() != MotionEvent.ACTION_UP) {
				return true;
			}
			// Tapping selects a marker without moving the camera, whereas the library also centers
			// it by default.
			Marker hit = null;
			for (Marker m : markers) {
				if (Math.hypot(screenX(m.position) - event.getX(), screenY(m.position) - 12 - event.getY()) < 48) {
					hit = m;
				}
			}
			if (hit == null && selected != null && Math.abs(screenX(selected.position) - event.getX()) < 200
					&& screenY(selected.position) - 130 < event.getY() && event.getY() < screenY(selected.position) - 60) {
				hit = selected;
			}
			if (hit != null && hit == selected && infoWindowClickListener != null) {
				infoWindowClickListener.onInfoWindowClick(hit);
			}
			selected = hit;
			invalidate();
			return true;
		}
	}
}

// Stand-in for the in-store map SDK's renderer (com.aisle411.mapsdk.map.MapView): draws the store map fitted to the view, and its overlays' pins.
package com.aisle411.mapsdk.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.aisle411.mapsdk.shopping.ProductSetOverlay;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private final MapController controller = new MapController(this);
	private final List<ProductSetOverlay> overlays = new ArrayList<ProductSetOverlay>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private MapBundle bundle;
	private Bitmap floor;

	public MapView(Context context) {
		super(context);
		paint.setTextSize(32);
	}

	public void setBundle(MapBundle bundle) {
		this.bundle = bundle;
		floor = bundle.image == null ? null : BitmapFactory.decodeFile(bundle.image.getPath());
		invalidate();
	}

	public MapController getMapContoller() {
		return controller;
	}

	public void addOverlay(ProductSetOverlay overlay) {
		overlays.add(overlay);
		overlay.attach(this);
		invalidate();
	}

	/** Map units to view pixels: the whole map fitted and centred. */
	private Matrix toView() {
		Matrix m = new Matrix();
		if (bundle != null && bundle.width > 0 && bundle.height > 0) {
			float scale = Math.min(getWidth() / bundle.width, getHeight() / bundle.height);
			m.setScale(scale, scale);
			m.postTranslate((getWidth() - bundle.width * scale) / 2, (getHeight() - bundle.height * scale) / 2);
		}
		return m;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bundle == null) {
			return;
		}
		Matrix m = toView();
		if (floor != null) {
			Matrix fit = new Matrix();
			fit.setScale(bundle.width / floor.getWidth(), bundle.height / floor.getHeight());
			fit.postConcat(m);
			canvas.drawBitmap(floor, fit, paint);
		} else {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.GRAY);
			for (MapBundle.Location l : bundle.locations) {
				float[] p = new float[l.points.size() * 2];
				for (int i = 0; i < l.points.size(); i++) {
					p[2 * i] = l.points.get(i).x;
					p[2 * i + 1] = l.points.get(i).y;
				}
				m.mapPoints(p);
				for (int i = 0; i + 3 < p.length; i += 2) {
					canvas.drawLine(p[i], p[i + 1], p[i + 2], p[i + 3], paint);
				}
				if (p.length > 4) {
					canvas.drawLine(p[p.length - 2], p[p.length - 1], p[0], p[1], paint);
				}
			}
			paint.setStyle(Paint.Style.FILL);
		}
		for (ProductSetOverlay overlay : overlays) {
			overlay.draw(canvas, m);
		}
		if (controller.compassEnabled) {
			paint.setColor(Color.BLACK);
			canvas.drawText("N \u2191", getWidth() - 80, 40, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (ProductSetOverlay overlay : overlays) {
				overlay.onTap(new PointF(event.getX(), event.getY()), toView());
			}
			invalidate();
		}
		return true;
	}
}

// Stand-in for the in-store map SDK's product pins (com.aisle411.mapsdk.shopping.ProductSetOverlay): a pin per product section; a tap shows its callout.
package com.aisle411.mapsdk.shopping;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class ProductSetOverlay {

	private static final int PIN = 48;

	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable pin;
	private Drawable callout;
	private boolean clickable;
	private Set<Product> products = new HashSet<Product>();
	private Product tappedProduct;
	private Section tappedSection;
	private View view;

	public ProductSetOverlay() {
		text.setColor(Color.BLACK);
		text.setTextSize(28);
	}

	public void setDrawable(Drawable drawable) {
		pin = drawable;
	}

	public void setBackgroundDrawable(Drawable drawable) {
		callout = drawable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public void setProducts(Set<Product> products) {
		this.products = products == null ? new HashSet<Product>() : products;
		tappedProduct = null;
		tappedSection = null;
		if (view != null) {
			view.invalidate();
		}
	}

	/** Called by the map view the overlay is added to. */
	public void attach(View mapView) {
		view = mapView;
	}

	private static PointF onView(Section section, Matrix toView) {
		PointF p = section.pin();
		if (p == null) {
			return null;
		}
		float[] xy = {p.x, p.y};
		toView.mapPoints(xy);
		return new PointF(xy[0], xy[1]);
	}

	/** Draws each pin with its foot on the section's middle, and the callout of the tapped one. */
	public void draw(Canvas canvas, Matrix toView) {
		for (Product product : products) {
			for (Section section : product.sections) {
				PointF p = onView(section, toView);
				if (p != null && pin != null) {
					pin.setBounds((int) p.x - PIN / 2, (int) p.y - PIN, (int) p.x + PIN / 2, (int) p.y);
					pin.draw(canvas);
				}
			}
		}
		PointF p = tappedSection == null ? null : onView(tappedSection, toView);
		if (p != null) {
			String label = tappedProduct.name + (tappedSection.title == null ? "" : " - " + tappedSection.title);
			int width = (int) text.measureText(label) + 24;
			if (callout != null) {
				callout.setBounds((int) p.x - width / 2, (int) p.y - PIN - 56, (int) p.x + width / 2, (int) p.y - PIN);
				callout.draw(canvas);
			}
			canvas.drawText(label, p.x - width / 2 + 12, p.y - PIN - 20, text);
		}
	}

	/** A tap on a pin shows its callout; a tap elsewhere hides it. */
	public void onTap(PointF tap, Matrix toView) {
		if (!clickable) {
			return;
		}
		tappedProduct = null;
		tappedSection = null;
		for (Product product : products) {
			for (Section section : product.sections) {
				PointF p = onView(section, toView);
				if (p != null && Math.abs(p.x - tap.x) < PIN / 2 && p.y - PIN < tap.y && tap.y < p.y) {
					tappedProduct = product;
					tappedSection = section;
				}
			}
		}
	}
}

// Stand-in for the flyer renderer (com.zenreto.flyerkit.FlyerView): loads a flyer's pages from the flyer service, shows its visible part, reports taps in flyer coordinates.
package com.zenreto.flyerkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FlyerView extends View {

	/** The flyer service's list of a publication's pages (publication id, access token): [{"image_url": …}, …], stacked top to bottom. */
	static final String PAGES_URL = "https://www.flyertown.com/flyerkit/publication/%d/pages?access_token=%s";

	public interface TapAnnotation {
		RectF getTapRect();
	}

	public interface FlyerViewListener {
		void onSingleTap(FlyerView flyerView, TapAnnotation annotation, int x, int y);

		void onDoubleTap(FlyerView flyerView, TapAnnotation annotation, int x, int y);

		void onLongPress(FlyerView flyerView, TapAnnotation annotation, int x, int y);

		void onScroll(FlyerView flyerView);

		void onFlyerLoading(FlyerView flyerView);

		void onFlyerLoaded(FlyerView flyerView);

		void onFlyerLoadError(FlyerView flyerView, Exception e);
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final GestureDetector gestures;
	private FlyerViewListener listener;
	private List<TapAnnotation> annotations = new ArrayList<TapAnnotation>();
	private String requested;
	private Bitmap flyer;
	private final PointF contentSize = new PointF();
	private final RectF visible = new RectF();

	public FlyerView(Context context) {
		this(context, null);
	}

	public FlyerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				PointF p = toContent(e);
				if (listener != null) {
					listener.onSingleTap(FlyerView.this, annotationAt(p), (int) p.x, (int) p.y);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				PointF p = toContent(e);
				if (listener != null) {
					listener.onDoubleTap(FlyerView.this, annotationAt(p), (int) p.x, (int) p.y);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				PointF p = toContent(e);
				if (listener != null) {
					listener.onLongPress(FlyerView.this, annotationAt(p), (int) p.x, (int) p.y);
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				float scale = visible.width() / getWidth();
				visible.offset(dx * scale, dy * scale);
				invalidate();
				if (listener != null) {
					listener.onScroll(FlyerView.this);
				}
				return true;
			}
		});
	}

	public void setFlyerViewListener(FlyerViewListener listener) {
		this.listener = listener;
	}

	public void setTapAnnotations(List<TapAnnotation> annotations) {
		this.annotations = new ArrayList<TapAnnotation>(annotations);
	}

	/** Loads the publication's pages in the background; asking again for the flyer already shown or loading does nothing. */
	public void setFlyerId(final int flyerId, final String locale, final String accessToken) {
		final String key = flyerId + "/" + locale + "/" + accessToken;
		if (key.equals(requested)) {
			return;
		}
		requested = key;
		if (listener != null) {
			listener.onFlyerLoading(this);
		}
		new Thread(() -> {
			try {
				final Bitmap pages = fetch(flyerId, locale, accessToken);
				main.post(() -> {
					if (key.equals(requested)) {
						show(pages);
						if (listener != null) {
							listener.onFlyerLoaded(this);
						}
					}
				});
			} catch (final IOException e) {
				main.post(() -> {
					if (key.equals(requested)) {
						requested = null;
						if (listener != null) {
							listener.onFlyerLoadError(this, e);
						}
					}
				});
			}
		}, "flyer " + flyerId).start();
	}

	private static InputStream get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(url + ": HTTP " + connection.getResponseCode());
		}
		return connection.getInputStream();
	}

	/** The pages the service lists, in its order, drawn one under the other. */
	private static Bitmap fetch(int flyerId, String locale, String accessToken) throws IOException {
		String url = String.format(PAGES_URL, flyerId, accessToken) + (locale == null || locale.isEmpty() ? "" : "&locale=" + locale);
		List<Bitmap> pages = new ArrayList<Bitmap>();
		try (InputStream in = get(url)) {
			JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (int n = 0; n < list.length(); n++) {
				try (InputStream image = get(list.getJSONObject(n).getString("image_url"))) {
					Bitmap page = BitmapFactory.decodeStream(image);
					if (page == null) {
						throw new IOException("flyer " + flyerId + " page " + (n + 1) + " is no image");
					}
					pages.add(page);
				}
			}
		} catch (JSONException e) {
			throw new IOException("flyer " + flyerId + ": no list of pages", e);
		}
		if (pages.isEmpty()) {
			throw new IOException("flyer " + flyerId + " has no pages");
		}
		int width = 0, height = 0;
		for (Bitmap page : pages) {
			width = Math.max(width, page.getWidth());
			height += page.getHeight();
		}
		Bitmap flyer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(flyer);
		int top = 0;
		for (Bitmap page : pages) {
			canvas.drawBitmap(page, 0, top, null);
			top += page.getHeight();
		}
		return flyer;
	}

	private void show(Bitmap pages) {
		flyer = pages;
		contentSize.set(pages.getWidth(), pages.getHeight());
		visible.setEmpty();
		fitHeight();
	}

	/** The whole height of the flyer in view, from its left edge. */
	private void fitHeight() {
		if (flyer != null && getWidth() > 0 && getHeight() > 0) {
			visible.set(0, 0, getWidth() * contentSize.y / getHeight(), contentSize.y);
			invalidate();
		}
	}

	public RectF getVisibleRect() {
		return new RectF(visible);
	}

	public PointF getContentSize() {
		return new PointF(contentSize.x, contentSize.y);
	}

	/** Shows the rectangle (in flyer coordinates) as large as the view allows, centred; the view's shape decides the rest. */
	public void zoomToRect(RectF rect, boolean animated) {
		// The animated flag is never read here, so the view always jumps straight to the new
		// rectangle, whereas the library's view animates the zoom when the flag is true.
		if (getWidth() == 0 || getHeight() == 0 || rect.isEmpty()) {
			visible.set(rect);
		} else {
			float scale = Math.min(getWidth() / rect.width(), getHeight() / rect.height());
			float w = getWidth() / scale, h = getHeight() / scale;
			visible.set(rect.centerX() - w / 2, rect.centerY() - h / 2, rect.centerX() + w / 2, rect.centerY() + h / 2);
		}
		invalidate();
	}

	private PointF toContent(MotionEvent e) {
		return new PointF(visible.left + e.getX() * visible.width() / getWidth(), visible.top + e.getY() * visible.height() / getHeight());
	}

	private TapAnnotation annotationAt(PointF p) {
		for (TapAnnotation annotation : annotations) {
			if (annotation.getTapRect().contains(p.x, p.y)) {
				return annotation;
			}
		}
		return null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (visible.isEmpty()) {
			fitHeight();
		} else {
			zoomToRect(new RectF(visible), false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.LTGRAY);
		if (flyer != null && !visible.isEmpty()) {
			Matrix m = new Matrix();
			m.setTranslate(-visible.left, -visible.top);
			m.postScale(getWidth() / visible.width(), getHeight() / visible.height());
			canvas.drawBitmap(flyer, m, paint);
		}
	}
}

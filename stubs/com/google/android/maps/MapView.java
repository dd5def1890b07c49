// Stand-in for the unavailable Google Maps add-on library (com.google.android.maps),
// written for this project: only what the project's code uses.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map view without tiles: keeps a centre and a zoom level, projects points with Web
 * Mercator (256 pixel world at zoom 0), draws its overlays, offers them taps and places child
 * views added with MapView.LayoutParams at their points.
 */
public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;
	private static final int BACKGROUND = 0xFFEDEAE2;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final GestureDetector gestureDetector;
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private ZoomControls zoomControls;
	/** Spans of a zoomToSpan that came before the view had a size. */
	private int[] pendingSpan;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			out.x = (int) Math.round(worldX(in) - worldX(center) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in) - worldY(center) + getHeight() / 2.0);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize(zoom);
			double wx = worldX(center) + x - getWidth() / 2.0;
			double wy = worldY(center) + y - getHeight() / 2.0;
			double lon = wx / size * 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				GeoPoint p = projection.fromPixels((int) e.getX(), (int) e.getY());
				for (int i = overlays.size() - 1; i >= 0; i--)
					if (overlays.get(i).onTap(p, MapView.this))
						return true;
				return false;
			}
		});
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * The overlays, drawn in list order (the last one on top).
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Shows or removes zoom buttons in the bottom right corner.
	 */
	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.zoomIn();
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.zoomOut();
				}
			});
			addView(zoomControls);
		} else if (!on && zoomControls != null) {
			removeView(zoomControls);
			zoomControls = null;
		}
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
		requestLayout();
	}

	boolean setZoom(int level) {
		level = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		if (level == zoom)
			return false;
		zoom = level;
		invalidate();
		requestLayout();
		return true;
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			pendingSpan = new int[] { latSpanE6, lonSpanE6 };
			return;
		}
		pendingSpan = null;
		// On the map a degree of latitude is 1/cos(latitude) times longer than one of longitude.
		double latScale = 1 / Math.cos(Math.toRadians(Math.min(MAX_LATITUDE, Math.abs(center.getLatitudeE6() / 1E6))));
		int level = MAX_ZOOM;
		while (level > MIN_ZOOM && (Math.abs(lonSpanE6) / 1E6 / 360 * worldSize(level) > getWidth()
				|| Math.abs(latSpanE6) / 1E6 * latScale / 360 * worldSize(level) > getHeight()))
			level--;
		setZoom(level);
	}

	private static double worldSize(int level) {
		return 256.0 * (1 << level);
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize(zoom);
	}

	private double worldY(GeoPoint p) {
		double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1E6)));
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize(zoom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingSpan != null)
			zoomToSpan(pendingSpan[0], pendingSpan[1]);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point point = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				projection.toPixels(lp.point, point);
				int bottom = point.y + lp.offsetY;
				child.layout(point.x - w / 2, bottom - h, point.x - w / 2 + w, bottom);
			} else {
				child.layout(r - l - w, b - t - h, r - l, b - t);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a flat background colour is drawn under the overlays, where the add-on's MapView
		// draws map tiles.
		canvas.drawColor(BACKGROUND);
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's listener acts only on taps, so dragging or flinging doesn't pan the map
		// as it does in the add-on's MapView.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Places a child view with its bottom centre offsetY pixels below the point (above when
	 * negative).
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public final GeoPoint point;
		public final int offsetY;

		/**
		 * The fourth argument here is a pixel offset, while the add-on's four-argument constructor
		 * takes an alignment flag; placement here is always bottom centre.
		 */
		public LayoutParams(int width, int height, GeoPoint point, int offsetY) {
			super(width, height);
			this.point = point;
			this.offsetY = offsetY;
		}
	}
}

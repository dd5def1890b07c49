// Stand-in for the unavailable Google Maps add-on library (com.google.android.maps),
// written for this project: only what the project's code uses.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items drawn with their markers. A subclass supplies the items through size()
 * and createItem(int) and calls populate() after they change; a tap on a marker calls onTap(int).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds of the drawable so that its centre lies on the item's point.
	 */
	protected static Drawable boundCenter(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads every item from createItem(int).
	 */
	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		for (int i = 0; i < size(); i++)
			list.add(createItem(i));
		items = list;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	private Drawable markerOf(Item item) {
		return item.getMarker() != null ? item.getMarker() : defaultMarker;
	}

	/**
	 * Draws each item's marker at its point, item 0 first.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow flag is ignored, so every call draws the markers themselves; the add-on's
		// ItemizedOverlay draws a shadow pass when the flag is true.
		Projection projection = mapView.getProjection();
		Point point = new Point();
		for (Item item : items) {
			projection.toPixels(item.getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Finds the topmost item whose marker contains the tapped pixel and calls onTap(int) for it.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point point = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			projection.toPixels(items.get(i).getPoint(), point);
			if (markerOf(items.get(i)).getBounds().contains(tap.x - point.x, tap.y - point.y))
				return onTap(i);
		}
		return false;
	}

	/**
	 * Called when the item's marker is tapped; returns true when handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}
}

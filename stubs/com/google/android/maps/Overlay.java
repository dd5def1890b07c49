// Stand-in for the unavailable Google Maps add-on library (com.google.android.maps),
// written for this project: only what the project's code uses.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * A layer drawn over the map by MapView, which also offers it the taps.
 */
public abstract class Overlay {

	/**
	 * Draws the layer; the base layer draws nothing.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called for a tap on the map at p; returns true when the tap was handled.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

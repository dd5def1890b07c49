// Stand-in for the unavailable Google Maps add-on library (com.google.android.maps),
// written for this project: only what the project's code uses.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between geographical points and view pixels for the current centre and zoom.
 */
public interface Projection {
	/**
	 * Pixel of the point in the map view; fills and returns out (a new Point when out is null).
	 */
	Point toPixels(GeoPoint in, Point out);

	/**
	 * Geographical point under the given view pixel.
	 */
	GeoPoint fromPixels(int x, int y);
}

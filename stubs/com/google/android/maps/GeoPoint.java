// Stand-in for the unavailable Google Maps add-on library (com.google.android.maps),
// written for this project: only what the project's code uses.
package com.google.android.maps;

/**
 * An immutable geographical point in microdegrees.
 */
public class GeoPoint {
	/**
	 * Unlike the add-on's GeoPoint, this one has no equals or hashCode, so points compare by
	 * identity.
	 */
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}

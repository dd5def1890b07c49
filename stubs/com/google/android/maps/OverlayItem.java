// Stand-in for the unavailable Google Maps add-on library (com.google.android.maps),
// written for this project: only what the project's code uses.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * A point on the map with a title, a snippet and an optional own marker.
 */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * Marker drawn instead of the overlay's default one; its bounds are relative to the point.
	 */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/**
	 * The own marker, or null when the overlay's default marker is used.
	 */
	public Drawable getMarker() {
		// Unlike the library, whose getMarker takes a state bitset, this one takes no state and
		// returns the drawable exactly as it was set.
		return marker;
	}
}

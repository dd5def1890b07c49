// Stand-in for the unavailable Google Maps add-on library (com.google.android.maps),
// written for this project: only what the project's code uses.
package com.google.android.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Centres the map on the point (at once; there is no animation).
	 */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/**
	 * Picks the closest zoom at which the spans (microdegrees) fit in the view.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}

	public boolean zoomIn() {
		return mapView.setZoom(mapView.getZoomLevel() + 1);
	}

	public boolean zoomOut() {
		return mapView.setZoom(mapView.getZoomLevel() - 1);
	}
}

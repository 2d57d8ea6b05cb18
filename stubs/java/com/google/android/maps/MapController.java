// Stand-in for MapController of the Google Maps v1 add-on (com.google.android.maps), which no
// registry serves: sets the centre and the span that the stand-in MapView places markers by.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/**
	 * Takes the span exactly, while the add-on picks the nearest zoom level that fits it.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.latSpanE6 = latSpanE6;
		mapView.lonSpanE6 = lonSpanE6;
		mapView.invalidate();
	}
}

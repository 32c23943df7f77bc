/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps); see GeoPoint.
 */
package com.google.android.maps;

/** Moves and zooms its map view. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}
}

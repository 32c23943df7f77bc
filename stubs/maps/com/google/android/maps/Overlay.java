/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps); see GeoPoint.
 */
package com.google.android.maps;

/** Something laid over the map that may take a tap. */
public abstract class Overlay {
	/** Returns true when the tap was taken. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}

/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps); see GeoPoint.
 */
package com.google.android.maps;

import android.app.Activity;

/** The activity a map view lives in. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}

/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps); see GeoPoint.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds overlays, centre and zoom. Points map to pixels in the Mercator projection with the centre
 * in the middle of the view, and a tap goes to the overlays, topmost first, until one takes it.
 */
public class MapView extends View {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/** This stand-in draws no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
		return zoom;
	}

	/** World width in pixels at the current zoom. */
	private double worldSize() {
		return 256.0 * Math.pow(2, zoom);
	}

	private static double mercatorY(int latitudeE6) {
		double lat = Math.toRadians(latitudeE6 / 1E6);
		return Math.log(Math.tan(Math.PI / 4 + lat / 2));
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint point, Point out) {
				double x = (point.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * worldSize() / 360.0;
				double y = (mercatorY(center.getLatitudeE6()) - mercatorY(point.getLatitudeE6())) * worldSize() / (2 * Math.PI);
				Point result = out == null ? new Point() : out;
				result.set((int) Math.round(getWidth() / 2.0 + x), (int) Math.round(getHeight() / 2.0 + y));
				return result;
			}

			public GeoPoint fromPixels(int x, int y) {
				double longitude = center.getLongitudeE6() / 1E6 + (x - getWidth() / 2.0) * 360.0 / worldSize();
				double mercator = mercatorY(center.getLatitudeE6()) - (y - getHeight() / 2.0) * 2 * Math.PI / worldSize();
				double latitude = Math.toDegrees(2 * Math.atan(Math.exp(mercator)) - Math.PI / 2);
				return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
			}
		};
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(point, this)) break;
			}
		}
		return true;
	}
}

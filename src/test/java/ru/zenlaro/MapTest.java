/*
 * Opens the cinemas list from the tabs' menu with a known user position, then shows it on the map.
 * It checks the map's overlays, centre and zoom, then taps just above one cinema's marker,
 * projected to screen pixels, and expects that cinema's details.
 */
package ru.zenlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cinema.DetailsActivity;
import com.cinema.ListViewActivity;
import com.cinema.MapActivity;
import com.cinema.TabbedActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;


/** The map of the cinemas list, centred on the first, and a tap opening a cinema. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * Set only inside the test, so tearDown relies on Host.start having succeeded.
	 */
	private Host host;

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void centresOnFirstMarkerAndTapOpensCinema() throws Exception {
		host = Host.start();
		// The last known GPS position must be in place before the tabs open.
		Host.placeUser(55.7515, 37.6000);
		TabbedActivity tabs = Host.openTabs();
		// Selecting menu item id 2 switches the tabs to the cinemas list.
		tabs.onOptionsItemSelected(new RoboMenuItem(2));
		ListViewActivity cinemas = (ListViewActivity) tabs.getLocalActivityManager().getCurrentActivity();
		// Waits for the cinemas to load before the map button is pressed.
		FilmsListTest.titles(cinemas, "title");
		cinemas.findViewById(R.id.show_on_map).performClick();

		MapActivity map = (MapActivity) tabs.getLocalActivityManager().getCurrentActivity();
		MapView view = map.findViewById(R.id.map_view);
		assertEquals(2, view.getOverlays().size());
		// Coordinates are in millionths of a degree, so the centre is at 55.752, 37.601, with zoom
		// level 11.
		assertEquals(55752000, view.getMapCenter().getLatitudeE6());
		assertEquals(37601000, view.getMapCenter().getLongitudeE6());
		assertEquals(11, view.getZoomLevel());

		// The projection needs a laid-out view, so the test waits for a non-zero width.
		Host.waitFor(() -> view.getWidth() > 0);
		Point october = view.getProjection().toPixels(new GeoPoint(55752700, 37588000), null);
		long now = SystemClock.uptimeMillis();
		// Down and up 5 px above the projected point, with no time between them, make a tap on the
		// marker.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, october.x, october.y - 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, october.x, october.y - 5, 0));
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof DetailsActivity);
		DetailsActivity details = (DetailsActivity) tabs.getLocalActivityManager().getCurrentActivity();
		// The cinema id travels as the string extra com.cinema.id.
		assertEquals("101", details.getIntent().getStringExtra("com.cinema.id"));
		Host.waitFor(() -> details.findViewById(R.id.cinema_name) != null);
		assertEquals("Октябрь", ((android.widget.TextView) details.findViewById(R.id.cinema_name)).getText().toString());
	}
}

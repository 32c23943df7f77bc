/*
 * Tests the cinema list with the user placed at 55.7515, 37.6000 and three cities loaded. They
 * cover ordering by distance, the on-sale toggle, the metro station filter and its saved choice, a
 * city without metro, and both map screens. Each test gets its own Host, stopped in tearDown.
 * Expected names and counts come from the data the Host serves.
 */
package ru.zenlaro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.cinema.ListViewActivity;
import com.cinema.MapActivity;
import com.cinema.TabbedActivity;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Cinemas by distance, on sale, by city and metro station, and on the map. */
@RunWith(RobolectricTestRunner.class)
public class CinemasListTest {
	private Host host;
	private TabbedActivity tabs;
	private SharedPreferences settings;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		Context app = RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences(app.getString(R.string.app_preferences), Context.MODE_PRIVATE);
		// The position is placed before the tabs open, so the first list already has it.
		Host.placeUser(55.7515, 37.6000);
		tabs = Host.openTabs();
		// Cities load asynchronously, and the city dialog used below needs all three.
		Host.waitFor(() -> TabbedActivity.cities_names_.size() == 3);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Each call selects menu item 2 again and returns whatever activity is then current.
	 */
	private ListViewActivity cinemas() {
		tabs.onOptionsItemSelected(new RoboMenuItem(2));
		return (ListViewActivity) tabs.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void byDistanceOnSaleAndByStation() {
		ListViewActivity cinemas = cinemas();
		// With filter_online checked, only the three cinemas on sale appear, ordered by distance.
		assertEquals(Arrays.asList("Художественный", "Октябрь", "Пионер"), FilmsListTest.titles(cinemas, "title"));

		((ToggleButton) cinemas.findViewById(R.id.filter_online)).setChecked(false);
		// Unchecking filter_online adds Ударник, which falls third by distance.
		Host.waitFor(() -> FilmsListTest.titles(cinemas, "title").size() == 4);
		assertEquals("Ударник", FilmsListTest.titles(cinemas, "title").get(2));

		Button stations = cinemas.findViewById(R.id.filter_stations);
		assertEquals(View.VISIBLE, stations.getVisibility());
		stations.performClick();
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = dialog.findViewById(R.id.subway_list);
		// The station dialog lists five rows; row 4 is Октябрьская.
		assertEquals(5, rows.getAdapter().getCount());
		View october = rows.getAdapter().getView(4, null, rows);
		ImageView icon = october.findViewById(R.id.image);
		assertEquals(14, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		// Choosing the station filters the list, puts its name on the button and saves its id 14
		// as subwayId.
		october.performClick();
		Host.waitFor(() -> FilmsListTest.titles(cinemas, "title").equals(Arrays.asList("Ударник", "Пионер")));
		assertEquals("Октябрьская", stations.getText().toString());
		assertEquals(14, settings.getInt("subwayId", 0));

		// The reopened list keeps station 14 but is on sale only again, so Ударник drops out and
		// just Пионер remains.
		ListViewActivity again = cinemas();
		assertEquals(Arrays.asList("Пионер"), FilmsListTest.titles(again, "title"));
	}

	@Test
	public void cityWithoutMetroAndAllOnMap() {
		ListViewActivity cinemas = cinemas();
		FilmsListTest.titles(cinemas, "title");
		((Button) cinemas.findViewById(R.id.choose_city)).performClick();
		// The third city has one cinema and no metro, so the station button is hidden.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Host.waitFor(() -> FilmsListTest.titles(cinemas, "title").equals(Arrays.asList("Родина")));
		assertEquals(View.GONE, cinemas().findViewById(R.id.filter_stations).getVisibility());

		// Writing city 1 straight into preferences switches back to that city before the list is
		// reopened.
		settings.edit().putInt("city", 1).commit();
		ListViewActivity moscow = cinemas();
		FilmsListTest.titles(moscow, "title");
		moscow.findViewById(R.id.show_on_map).performClick();
		MapActivity listMap = (MapActivity) tabs.getLocalActivityManager().getCurrentActivity();
		// The first overlay holds one item per listed cinema: 3.
		assertEquals(3, ((ItemizedOverlay<?>) ((MapView) listMap.findViewById(R.id.map_view)).getOverlays().get(0)).size());

		tabs.onBackPressed();
		moscow.findViewById(R.id.show_on_map_all).performClick();
		MapActivity all = (MapActivity) tabs.getLocalActivityManager().getCurrentActivity();
		// This map screen builds its view later, so the test waits for it before counting items.
		Host.waitFor(() -> all.findViewById(R.id.map_view) != null);
		assertEquals(3, ((ItemizedOverlay<?>) ((MapView) all.findViewById(R.id.map_view)).getOverlays().get(0)).size());
	}
}

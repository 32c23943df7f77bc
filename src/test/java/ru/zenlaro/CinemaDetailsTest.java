/*
 * One Robolectric test walks a cinema's details screen. It opens Октябрь from the cinema list and
 * checks its name, the photo load, the schedule list and its narrowing by date, the overview HTML
 * and the map intent with one marker. It then goes back and opens Художественный, whose overview
 * has no website or description and which has no photo. The Host is started inside the test and
 * stopped in tearDown.
 */
package ru.zenlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cinema.DetailsActivity;
import com.cinema.ListViewActivity;
import com.cinema.MapActivity;
import com.cinema.MapMarker;
import com.cinema.TabbedActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Cinema details with its photo, schedule by date, overview and map. */
@RunWith(RobolectricTestRunner.class)
public class CinemaDetailsTest {
	private Host host;

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void photoScheduleByDateOverviewAndMap() throws Exception {
		host = Host.start();
		TabbedActivity tabs = Host.openTabs();
		// Menu item 2 opens the cinema list.
		tabs.onOptionsItemSelected(new RoboMenuItem(2));
		ListViewActivity cinemas = (ListViewActivity) tabs.getLocalActivityManager().getCurrentActivity();
		DetailsActivity details = FilmDetailsTest.open(tabs, cinemas, "Октябрь");
		assertEquals("Октябрь", ((TextView) details.findViewById(R.id.cinema_name)).getText().toString());
		ImageView photo = details.findViewById(R.id.photo);
		Host.waitFor(() -> photo.getDrawable() != null);

		// The schedule runs as an embedded activity in the details screen's own activity manager.
		ListViewActivity schedule = (ListViewActivity) details.getLocalActivityManager().getCurrentActivity();
		assertEquals(Arrays.asList("Звёздный путь домой", "Летний сад", "Тихая гавань"), FilmsListTest.titles(schedule, "title"));
		// The first movie row holds two schedule cells.
		assertEquals(2, FilmDetailsTest.cells(schedule, 0, R.id.movie_schedules).getChildCount());
		details.findViewById(R.id.choose_date).performClick();
		// Choosing the second date reloads the list, which drops Летний сад for that day.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Host.waitFor(() -> FilmsListTest.titles(schedule, "title").equals(Arrays.asList("Звёздный путь домой", "Тихая гавань")));

		details.findViewById(R.id.tab_button_overview).performClick();
		DetailsActivity overview = (DetailsActivity) details.getLocalActivityManager().getCurrentActivity();
		String html = shadowOf((WebView) overview.findViewById(R.id.about)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<b>Адрес:</b> Новый Арбат, 24<br/>"));
		assertTrue(html.contains("<b>Телефоны:</b> +7 495 000-00-01"));
		assertTrue(html.contains("<a href=\"http://october.example/\">october.example</a>"));
		// This test places no user position, and the overview shows no distance line.
		assertFalse(html.contains("Расстояние"));
		// Switching to the overview hides the date chooser.
		assertEquals(android.view.View.GONE, details.findViewById(R.id.choose_date).getVisibility());

		details.findViewById(R.id.btn_map).performClick();
		Intent map = FilmDetailsTest.nextStarted();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ArrayList<MapMarker> markers = (ArrayList<MapMarker>) map.getSerializableExtra("com.cinema.markers");
		assertEquals(1, markers.size());
		assertEquals(101, markers.get(0).id);
		assertEquals(55.7527, markers.get(0).latitude, 1e-9);

		// Back returns to the cinema list without destroying it, so the same list opens the second
		// cinema.
		tabs.onBackPressed();
		assertFalse(cinemas.isDestroyed());
		DetailsActivity other = FilmDetailsTest.open(tabs, cinemas, "Художественный");
		ListViewActivity otherSchedule = (ListViewActivity) other.getLocalActivityManager().getCurrentActivity();
		assertEquals(Arrays.asList("Бумажный тигр", "Горный перевал", "Город мостов", "Чёрная вода"), FilmsListTest.titles(otherSchedule, "title"));
		other.findViewById(R.id.tab_button_overview).performClick();
		DetailsActivity otherOverview = (DetailsActivity) other.getLocalActivityManager().getCurrentActivity();
		String otherHtml = shadowOf((WebView) otherOverview.findViewById(R.id.about)).getLastLoadDataWithBaseURL().data;
		// Lines for a missing website or description are left out entirely.
		assertFalse(otherHtml.contains("Веб сайт") || otherHtml.contains("Описание"));
		// With no photo for this cinema, the image stays empty.
		assertEquals(null, ((ImageView) other.findViewById(R.id.photo)).getDrawable());
	}
}

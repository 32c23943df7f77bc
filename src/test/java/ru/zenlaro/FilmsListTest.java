/*
 * Exercises the films list against the stub cinema service: paging, sorting by name, choosing a
 * city and searching from the tabs. The static titles helper, also used by other tests, waits for
 * a loaded list and reads one field from each HashMap row, which skips rows of other types such as
 * the paging footer. The second test drives ListViewActivity.refresh with a field and value and
 * checks the query string getRequestParams builds from stored preferences and the chosen sort.
 * Each test starts the services and tabs in setUp and stops them in tearDown.
 */
package ru.zenlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.cinema.ListViewActivity;
import com.cinema.TabbedActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The films list, paged, sorted, by city and searched. */
@RunWith(RobolectricTestRunner.class)
public class FilmsListTest {
	private Host host;
	private TabbedActivity tabs;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		tabs = Host.openTabs();
		// The tabs load cities in the background into a static list; waiting for all three means
		// the city dialog has its items when the test opens it.
		Host.waitFor(() -> TabbedActivity.cities_names_.size() == 3);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Called again after each search, since a search intent replaces the activity the tabs show.
	 */
	private ListViewActivity films() {
		return (ListViewActivity) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** Waits for the list to show a loaded answer and gives the titles of its rows. */
	static List<String> titles(ListViewActivity activity, String field) {
		ListView list = activity.findViewById(R.id.listViewData);
		// A list counts as loaded only when it is visible and the progress layout is gone.
		Host.waitFor(() -> list.getVisibility() == View.VISIBLE && activity.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Rows that are not HashMaps, such as the footer counted by getCount, are skipped; a
			// HashMap without the field would throw here.
			if (item instanceof HashMap) titles.add(((HashMap<?, ?>) item).get(field).toString());
		}
		return titles;
	}

	@Test
	public void pagesSortsFiltersByCityAndSearches() {
		ListViewActivity films = films();
		List<String> first = titles(films, "title");
		// The first page has ten films, with Тихая гавань at the top.
		assertEquals(10, first.size());
		assertEquals("Тихая гавань", first.get(0));
		ListView list = films.findViewById(R.id.listViewData);
		// The last adapter position is the footer, visible while more films remain to load.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(View.VISIBLE, footer.getVisibility());

		// Selecting the footer loads the next page, after which two more films appear and the
		// footer hides.
		list.setSelection(list.getAdapter().getCount() - 1);
		Host.waitFor(() -> titles(films, "title").size() == 12);
		assertEquals(View.GONE, footer.getVisibility());

		((RadioButton) films.findViewById(R.id.filter_name)).setChecked(true);
		// Sorting by name reorders the loaded films, putting Бумажный тигр first.
		Host.waitFor(() -> titles(films, "title").get(0).equals("Бумажный тигр"));

		((Button) films.findViewById(R.id.choose_city)).performClick();
		AlertDialog cities = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the second city; the list reloads to two films and the button shows the city's
		// name.
		shadowOf(cities).clickOnItem(1);
		Host.waitFor(() -> titles(films, "title").size() == 2);
		assertEquals("Санкт-Петербург", ((Button) films.findViewById(R.id.choose_city)).getText().toString());

		// A search intent sent to the tabs opens a separate list titled for the search.
		tabs.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "путь"));
		ListViewActivity found = films();
		assertEquals("Поиск", ((android.widget.TextView) tabs.findViewById(R.id.title)).getText().toString());
		Host.waitFor(() -> titles(found, "title").size() == 1);
		assertEquals("Звёздный путь домой", titles(found, "title").get(0));

		tabs.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "нет такого"));
		ListViewActivity none = films();
		// With no matches the list is empty and the nothing_found view is shown instead.
		assertEquals(0, titles(none, "title").size());
		assertEquals(View.VISIBLE, none.findViewById(R.id.nothing_found).getVisibility());
	}

	@Test
	public void fieldFilterAndRequestParameters() {
		ListViewActivity films = films();
		titles(films, "title");
		// Each refresh reloads through the service with the given field filter; the expected title
		// lists come from the stub data.
		films.refresh("genres", "ДРАМА");
		Host.waitFor(() -> titles(films, "title").equals(java.util.Arrays.asList("Тихая гавань", "Последний снег", "Шахматист")));
		films.refresh("productionYear", "2010");
		Host.waitFor(() -> titles(films, "title").equals(java.util.Arrays.asList("Последний снег")));

		Context app = RuntimeEnvironment.getApplication();
		// The preferences are written after loading, yet the parameters below include them, so
		// getRequestParams reads them at call time.
		app.getSharedPreferences(app.getString(R.string.app_preferences), Context.MODE_PRIVATE)
				.edit().putInt("city", 2).putInt("subwayId", 21).commit();
		List<String> params = java.util.Arrays.asList(films.getRequestParams().split("&"));
		assertEquals(3, params.size());
		// The three parameters may come in any order, so they are compared as a set rather than as
		// a string.
		assertTrue(params.containsAll(java.util.Arrays.asList("city=2", "subwayFilter=21", "sort=showcount")));
		// Refreshing the sort group with an empty value removes the sort parameter, leaving two.
		films.refresh(ListViewActivity.PARAMS_GROUP_SORT, "");
		assertEquals(2, films.getRequestParams().split("&").length);
	}
}

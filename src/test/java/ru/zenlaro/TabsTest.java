/*
 * Robolectric tests for the tabbed main screen. Opening the tabs must load three cities into
 * static lists, show the films list and run CheckDataBaseService until it stops itself. Menu items
 * switch between films, cinemas, profile and help. Back must step through those screens in reverse
 * order, and back from films must finish the tabs.
 */
package ru.zenlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.cinema.CheckDataBaseService;
import com.cinema.ListViewActivity;
import com.cinema.SettingsActivity;
import com.cinema.TabbedActivity;
import com.cinema.UserProfileActivity;
import com.cinema.db.ReservationDatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The tabs load cities, check the database, switch screens from the menu and go back. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	/**
	 * Started fresh in setUp for every test and stopped in tearDown.
	 */
	private Host host;
	private TabbedActivity tabs;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		tabs = Host.openTabs();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * The screen currently shown inside the tabs.
	 */
	private Activity current() {
		return tabs.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Reads the tabs' header title, which changes with the chosen screen.
	 */
	private String title() {
		return ((TextView) tabs.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void opensFilmsLoadsCitiesAndChecksDatabase() throws Exception {
		// Cities load in the background into static lists, so the test waits for all three before
		// comparing.
		Host.waitFor(() -> TabbedActivity.cities_names_.size() == 3);
		assertEquals(Arrays.asList("Москва", "Санкт-Петербург", "Казань"), TabbedActivity.cities_names_);
		assertEquals(Arrays.asList(1, 2, 3), TabbedActivity.cities_ids_);

		ListViewActivity films = (ListViewActivity) current();
		ListView list = films.findViewById(R.id.listViewData);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		assertEquals("Фильмы", title());

		// The first service the tabs start is CheckDataBaseService; it must stop itself and leave
		// zero reservations in the new database.
		List<android.app.Service> services = Host.runServices();
		assertEquals(CheckDataBaseService.class, services.get(0).getClass());
		Host.waitFor(() -> org.robolectric.Shadows.shadowOf(services.get(0)).isStoppedBySelf());
		ReservationDatabaseHelper helper = (ReservationDatabaseHelper) OpenHelperManager.getHelper(tabs);
		assertEquals(0, helper.getReservationDAO().countOf());
	}

	@Test
	public void menuSwitchesScreensAndBackReturns() {
		// Menu item 2 opens cinemas, 512 the profile, 515 help and 1 films, as the assertions that
		// follow show.
		tabs.onOptionsItemSelected(new RoboMenuItem(2));
		Activity cinemas = current();
		assertTrue(current() instanceof ListViewActivity);
		assertEquals("cinemas", current().getIntent().getStringExtra("com.cinema.url"));
		assertEquals("Кинотеатры", title());

		tabs.onOptionsItemSelected(new RoboMenuItem(512));
		assertTrue(current() instanceof UserProfileActivity);
		assertEquals("Профиль", title());

		tabs.onOptionsItemSelected(new RoboMenuItem(515));
		assertTrue(current() instanceof SettingsActivity);
		assertEquals("Помощь", title());

		tabs.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(current() instanceof ListViewActivity);
		assertTrue(tabs.onSearchRequested());

		// Back first leaves films and returns to help, then goes back through profile to cinemas,
		// and the cinemas screen must still not be destroyed.
		tabs.onBackPressed();
		assertEquals("Помощь", title());
		tabs.onBackPressed();
		assertEquals("Профиль", title());
		tabs.onBackPressed();
		assertEquals("Кинотеатры", title());
		assertFalse(cinemas.isDestroyed());
	}

	/**
	 * Back from cinemas returns to films, and back from films finishes the tabs.
	 */
	@Test
	public void backToFilmsFromAnotherScreenThenBackFinishes() {
		tabs.onOptionsItemSelected(new RoboMenuItem(2));
		tabs.onBackPressed();
		assertEquals("Фильмы", title());
		tabs.onBackPressed();
		assertTrue(tabs.isFinishing());
	}
}

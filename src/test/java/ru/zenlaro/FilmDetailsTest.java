/*
 * Drives a film's details screen against the stub services that Host starts, with each test
 * opening the tabs from FirstScreen and tapping a film row by its title. The first test walks the
 * tickets tab (the online filter, closed and open sessions, a second date, the map), the about
 * tab's HTML, the stills gallery and the trailer player. It also checks that the player is made
 * again after pause and resume, and that a download finishing after its activity is gone makes no
 * player. The second test checks the low-rating colour and icon, and that the trailer button is
 * disabled for a film that has none. Every wait goes through Host.waitFor, which runs the main
 * looper until its condition holds.
 */
package ru.zenlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cinema.DetailsActivity;
import com.cinema.ListViewActivity;
import com.cinema.MapActivity;
import com.cinema.MovieShowingDetails;
import com.cinema.TabbedActivity;
import com.cinema.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Film details with its tickets and about tabs, stills and trailer. */
@RunWith(RobolectricTestRunner.class)
public class FilmDetailsTest {
	/**
	 * Holds the running stub services; tearDown stops it so background work and the database
	 * helper do not carry over into the next test.
	 */
	private Host host;
	private TabbedActivity tabs;

	@Before
	public void setUp() throws Exception {
		// The services must be listening before openTabs, because FirstScreen talks to them before
		// it starts the tabs.
		host = Host.start();
		tabs = Host.openTabs();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Re-read after each navigation rather than cached, since taps on rows and buttons replace the
	 * activity the tabs' LocalActivityManager shows.
	 */
	private Activity current() {
		return tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the row of the list whose title is given, and waits for the details the tabs show. */
	static DetailsActivity open(TabbedActivity tabs, ListViewActivity list, String title) {
		// The titles helper waits for the list to finish loading, so the position matches the
		// loaded rows; a title that is not loaded gives -1 from indexOf.
		int position = FilmsListTest.titles(list, "title").indexOf(title);
		ListView rows = list.findViewById(R.id.listViewData);
		// A fresh row view is built from the adapter for the click, and the position doubles as
		// the row id.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		// Read right after the click, so the details activity is current at once; only its content
		// arrives later, hence the wait for child_layout.
		DetailsActivity details = (DetailsActivity) tabs.getLocalActivityManager().getCurrentActivity();
		Host.waitFor(() -> details.findViewById(R.id.child_layout) != null);
		return details;
	}

	static Intent nextStarted() {
		// Robolectric removes the intent it returns, so successive calls give successive started
		// activities, and null once none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The schedule cells of the row at a position of a schedules list. */
	static ViewGroup cells(ListViewActivity schedules, int row, int cellsId) {
		ListView list = schedules.findViewById(R.id.listViewData);
		// The row is rebuilt from the adapter on each call, so it reflects the adapter's current
		// data rather than views laid out on screen.
		return list.getAdapter().getView(row, null, list).findViewById(cellsId);
	}

	@Test
	public void detailsTicketsAboutStillsAndTrailer() {
		ListViewActivity films = (ListViewActivity) current();
		DetailsActivity details = open(tabs, films, "Тихая гавань");
		assertEquals("Тихая гавань", ((TextView) details.findViewById(R.id.movie_name)).getText().toString());
		TextView rating = details.findViewById(R.id.rating_percent);
		assertEquals("72%", rating.getText().toString());
		// 72% must be shown in this exact colour; the low-rating test below expects a different
		// one at 47%.
		assertEquals(Color.parseColor("#2E7D32"), rating.getCurrentTextColor());
		ImageView like = details.findViewById(R.id.like_icon);
		assertEquals(R.drawable.like_icon, shadowOf(like.getDrawable()).getCreatedFromResId());
		ImageView poster = details.findViewById(R.id.poster);
		// The poster arrives from the service in the background, so only its eventual presence is
		// checked.
		Host.waitFor(() -> poster.getDrawable() != null);

		// The tickets list is the details activity's own nested current activity, shown without
		// any tab tap.
		ListViewActivity tickets = (ListViewActivity) details.getLocalActivityManager().getCurrentActivity();
		// With the online-schedule filter on at first, only one cinema is listed.
		assertEquals(Arrays.asList("Октябрь"), FilmsListTest.titles(tickets, "title"));
		((ToggleButton) tickets.findViewById(R.id.filter_online_schedule)).setChecked(false);
		// Unchecking the filter reloads the list, which then also holds the second cinema.
		Host.waitFor(() -> FilmsListTest.titles(tickets, "title").equals(Arrays.asList("Октябрь", "Пионер")));
		// In the second cinema the first session has no click listener but carries an animation,
		// which is how a closed session is told apart here.
		View closed = cells(tickets, 1, R.id.cinema_schedules).getChildAt(0);
		assertFalse(closed.hasOnClickListeners());
		assertNotNull(closed.getAnimation());
		ViewGroup open = cells(tickets, 0, R.id.cinema_schedules);
		// The first cinema shows five sessions, and tapping the first starts MovieShowingDetails
		// with that session's id as an int extra.
		assertEquals(5, open.getChildCount());
		open.getChildAt(0).performClick();
		Intent showing = nextStarted();
		assertEquals(MovieShowingDetails.class.getName(), showing.getComponent().getClassName());
		assertEquals(1, showing.getIntExtra("com.cinema.id", 0));

		details.findViewById(R.id.choose_date).performClick();
		// Picks the second entry of the date dialog, which reloads the tickets list for that date.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// Both conditions must hold before the click below, so it lands on the reloaded date's
		// first session, whose id is 6 rather than 1.
		Host.waitFor(() -> FilmsListTest.titles(tickets, "title").size() == 2 && cells(tickets, 0, R.id.cinema_schedules).getChildCount() == 5);
		cells(tickets, 0, R.id.cinema_schedules).getChildAt(0).performClick();
		assertEquals(6, nextStarted().getIntExtra("com.cinema.id", 0));

		// The map replaces the tabs' current activity; back returns to the details.
		tickets.findViewById(R.id.show_on_map).performClick();
		assertTrue(current() instanceof MapActivity);
		tabs.onBackPressed();

		details.findViewById(R.id.tab_button_about).performClick();
		DetailsActivity about = (DetailsActivity) details.getLocalActivityManager().getCurrentActivity();
		// The about text is read from the WebView's last loadDataWithBaseURL call and checked
		// fragment by fragment with contains.
		String html = shadowOf((WebView) about.findViewById(R.id.about)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<b>Жанр:</b> драма<br />"));
		assertTrue(html.contains("<b>Актеры:</b> Актёр 1А, Актриса 1Б<br />"));
		assertTrue(html.contains("<b>Продолжительность:</b> 118 мин"));
		assertTrue(html.contains("<b>Описание:</b> Морская история о маяке и его смотрителе."));

		about.findViewById(R.id.pictures).performClick();
		// Stills open as the tabs' current activity, not inside the details activity, so back on
		// the tabs leaves them.
		DetailsActivity stills = (DetailsActivity) current();
		ListView gallery = stills.findViewById(R.id.gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		ImageView still = gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.image);
		// The still is hidden until its image has loaded, so both its visibility and its drawable
		// are awaited.
		Host.waitFor(() -> still.getVisibility() == View.VISIBLE && still.getDrawable() != null);
		tabs.onBackPressed();

		// A one-element array lets the listener lambda below record each player the app creates.
		MediaPlayer[] player = new MediaPlayer[1];
		// Every source reports a 1000 ms duration and a preparation delay of 0, so players prepare
		// without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		about.findViewById(R.id.trailer).performClick();
		Intent trailer = nextStarted();
		// The trailer intent is only recorded by Robolectric, so the player activity is built from
		// it by hand.
		ActivityController<VideoPlayerActivity> shown = Robolectric.buildActivity(VideoPlayerActivity.class, trailer).setup();
		VideoPlayerActivity video = shown.get();
		Host.waitFor(() -> player[0] != null && video.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
		// The video-size callback is made by hand, and after it the player is expected to be
		// playing.
		video.onVideoSizeChanged(player[0], 96, 64);
		assertTrue(player[0].isPlaying());

		// Left and come back to: the player is made again, and a touch shows its controls.
		MediaPlayer first = player[0];
		// Pausing and resuming must drop the old player: the wait needs a different instance that
		// has reached PREPARED.
		shown.pause().resume();
		Host.waitFor(() -> player[0] != first && shadowOf(player[0]).getState() == ShadowMediaPlayer.State.PREPARED);
		// No assertion follows; the touch only has to go through without failing once the player
		// has been made again.
		video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

		// Left before its download ends: no player is made for it.
		List<Runnable> downloads = new ArrayList<Runnable>();
		// AsyncTask work is queued in the list instead of run, so the trailer download is still
		// pending when the activity goes.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		ActivityController<VideoPlayerActivity> left = Robolectric.buildActivity(VideoPlayerActivity.class, trailer).setup();
		// Restores the normal executor before teardown so later tasks run.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The activity is destroyed before any queued download has run.
		left.pause().stop().destroy();
		MediaPlayer before = player[0];
		// The downloads finish only now; after 200 ms of looper time the latest player must be the
		// same one as before.
		downloads.forEach(Runnable::run);
		Host.idle(200);
		assertSame(before, player[0]);
	}

	@Test
	public void filmWithoutTrailerAndLowRating() {
		ListViewActivity films = (ListViewActivity) current();
		// A second film, opened from the same films list, that is expected to have a low rating
		// and no like.
		DetailsActivity details = open(tabs, films, "Последний снег");
		TextView rating = details.findViewById(R.id.rating_percent);
		assertEquals("47%", rating.getText().toString());
		assertEquals(Color.parseColor("#C62828"), rating.getCurrentTextColor());
		ImageView like = details.findViewById(R.id.like_icon);
		assertEquals(R.drawable.do_not_like_icon, shadowOf(like.getDrawable()).getCreatedFromResId());
		details.findViewById(R.id.tab_button_about).performClick();
		DetailsActivity about = (DetailsActivity) details.getLocalActivityManager().getCurrentActivity();
		// This film has a trailer, so its button stays enabled.
		assertTrue(about.findViewById(R.id.trailer).isEnabled());
		// Back on the tabs returns to the films list, so the same ListViewActivity can open the
		// next film.
		tabs.onBackPressed();

		DetailsActivity noTrailer = open(tabs, films, "Звёздный путь домой");
		noTrailer.findViewById(R.id.tab_button_about).performClick();
		DetailsActivity about2 = (DetailsActivity) noTrailer.getLocalActivityManager().getCurrentActivity();
		// For a film without a trailer the button is present but disabled.
		assertFalse(about2.findViewById(R.id.trailer).isEnabled());
	}
}

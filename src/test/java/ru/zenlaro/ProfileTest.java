/*
 * Robolectric tests for the profile, the reservation history and the help screen. Purchase creates
 * reservations on chosen days and a payment settles one of them. The profile must count 2 live
 * reservations, and the history must list the reservations under date headers, open a matching
 * screen for paid and unpaid rows, and clear a reused row's poster. The help test follows each of
 * the help screen's buttons to the intent it starts.
 */
package ru.zenlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cinema.HelpAboutActivity;
import com.cinema.InstructionActivity;
import com.cinema.LicenseActivity;
import com.cinema.PaymentFormMethodActivity;
import com.cinema.ReservationDetailsActivity;
import com.cinema.ReservationHistoryActivity;
import com.cinema.SettingsActivity;
import com.cinema.SuccessScreen;
import com.cinema.TabbedActivity;
import com.cinema.UserProfileActivity;
import com.cinema.db.Reservation;
import com.cinema.db.ReservationDatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The profile's count, the history by day, and help. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Started in setUp and stopped in tearDown for each test.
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
	 * Takes a View rather than an activity, so it works on list rows as well as on a window's
	 * decor view.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Formats a date as "dd MMMM yyyy" in the default locale, matching the history's day headers;
	 * day(1) is tomorrow and day(0) is today.
	 */
	private static String day(int offset) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, offset);
		return new SimpleDateFormat("dd MMMM yyyy").format(day.getTime());
	}

	/**
	 * Reservation 1 is for tomorrow and paid, and reservations 2 and 3 are for today and unpaid.
	 * The profile counts 2, while the history has five rows: tomorrow's header, reservation 1,
	 * today's header, then today's rows.
	 */
	@Test
	public void profileCountsLiveReservationsAndHistoryGroupsThemByDay() throws Exception {
		Purchase purchase = new Purchase(tabs);
		ReservationDatabaseHelper database = (ReservationDatabaseHelper) OpenHelperManager.getHelper(RuntimeEnvironment.getApplication());
		// Picking the day before paying puts reservation 1 on tomorrow's showing.
		purchase.day(1);
		PaymentFormMethodActivity paid = purchase.pay("9161234567", 1011001, 1011002);
		paid.findViewById(R.id.payment_type_phone_layout).performClick();
		paid.findViewById(R.id.paymentConfirm).performClick();
		assertEquals(ReservationDetailsActivity.class.getName(), FilmDetailsTest.nextStarted().getComponent().getClassName());
		Host.runServices();
		Host.waitFor(() -> host.payments.lastTransaction() == 1);
		host.payments.settle(1, true);
		// Waits on the local copy's payment status, which follows the settlement.
		Host.waitFor(() -> "paid".equals(database.getReservationDAO().queryForId(1).getPaymentStatus()));

		purchase.day(0);
		purchase.pay("9161234567", 1011001);
		purchase.pay("9161234567", 1011002);
		// Reservation 2 is already cancelled by the time the third reservation is made.
		assertEquals("cancelled", database.getReservationDAO().queryForId(2).getPaymentStatus());
		// A reservation saved without a poster, as when the film's poster could not be read.
		Reservation noPoster = database.getReservationDAO().queryForId(3);
		noPoster.setPosterURL(null);
		database.getReservationDAO().update(noPoster);

		// Menu item 512 opens the profile inside the tabs.
		tabs.onOptionsItemSelected(new RoboMenuItem(512));
		UserProfileActivity profile = (UserProfileActivity) tabs.getLocalActivityManager().getCurrentActivity();
		// The count of 2 leaves out the cancelled reservation 2.
		Host.waitFor(() -> "2".equals(text(profile.getWindow().getDecorView(), R.id.history_count)));
		profile.findViewById(R.id.history_btn).performClick();

		ReservationHistoryActivity history = (ReservationHistoryActivity) tabs.getLocalActivityManager().getCurrentActivity();
		ListView list = history.findViewById(R.id.list);
		Host.waitFor(() -> list.getAdapter() != null);
		// Five rows: two date headers plus three reservation rows, as listed above.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(day(1), list.getAdapter().getItem(0));
		Reservation tomorrow = (Reservation) list.getAdapter().getItem(1);
		assertEquals(day(0), list.getAdapter().getItem(2));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Тихая гавань", text(row, R.id.movieTitle));
		assertEquals("2 билета", text(row, R.id.tickets));
		// The paid row and the unpaid row, at positions 1 and 3, show different payment labels.
		assertEquals("Оплачен", text(row, R.id.paid_success));
		assertEquals("Не оплачен", text(list.getAdapter().getView(3, null, list), R.id.paid_success));
		assertEquals(Integer.valueOf(1), tomorrow.getReservationId());

		// A paid row opens SuccessScreen with the history flag set; the unpaid row at position 3
		// opens the details of reservation 3.
		list.performItemClick(row, 1, 1);
		Intent success = FilmDetailsTest.nextStarted();
		assertEquals(SuccessScreen.class.getName(), success.getComponent().getClassName());
		assertTrue(success.getBooleanExtra("com.cinema.history", false));
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		Intent open = FilmDetailsTest.nextStarted();
		assertEquals(ReservationDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(3, open.getIntExtra("reservationId", 0));

		// The list reuses the row of a reservation with a poster for the one without.
		ImageView poster = row.findViewById(R.id.poster);
		Host.waitFor(() -> poster.getDrawable() != null);
		// Passing the row that holds a poster as the row to reuse for the posterless reservation
		// must clear the image, or the old poster would stay on screen.
		list.getAdapter().getView(3, row, list);
		assertNull(poster.getDrawable());
	}

	/**
	 * Menu item 515 opens help. Its buttons start the licence with the settings flag, the
	 * instructions, and the about screen with its version and web site. The support button starts
	 * an ACTION_DIAL intent, which only opens the dialer with the number and does not place the
	 * call.
	 */
	@Test
	public void helpOpensLicenceInstructionsAboutAndSupportCall() {
		tabs.onOptionsItemSelected(new RoboMenuItem(515));
		SettingsActivity help = (SettingsActivity) tabs.getLocalActivityManager().getCurrentActivity();

		help.findViewById(R.id.eula_btn).performClick();
		Intent licence = FilmDetailsTest.nextStarted();
		assertEquals(LicenseActivity.class.getName(), licence.getComponent().getClassName());
		assertTrue(licence.getBooleanExtra("com.cinema.settings", false));

		help.findViewById(R.id.instruction_btn).performClick();
		InstructionActivity instructions = (InstructionActivity) Host.launch(FilmDetailsTest.nextStarted());
		assertTrue(text(instructions.getWindow().getDecorView(), R.id.instructions_view).contains("Выберите сеанс"));

		help.findViewById(R.id.about_app).performClick();
		HelpAboutActivity about = (HelpAboutActivity) Host.launch(FilmDetailsTest.nextStarted());
		assertEquals("Версия 1.0", text(about.getWindow().getDecorView(), R.id.version));
		about.findViewById(R.id.web_site_btn).performClick();
		assertEquals(Uri.parse("http://cinema.example"), shadowOf(about).getNextStartedActivity().getData());

		assertEquals("Позвонить в поддержку +7 800 555-00-00", text(help.getWindow().getDecorView(), R.id.support_phone_btn));
		help.findViewById(R.id.support_phone_btn).performClick();
		Intent call = FilmDetailsTest.nextStarted();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals(Uri.parse("tel:+7 800 555-00-00"), call.getData());
	}
}

/*
 * Robolectric tests of the purchase flow, run against a Host started before each test and stopped
 * after it. They cover the showing screen and its prices, which schedules allow reserving, the
 * five-seat limit on the hall scheme, and confirmation. Confirmation stores a reservation, opens
 * the payment form, cancels the earlier unpaid reservation on a second purchase and refuses a seat
 * already taken. Purchase walks the tabs to each screen; Host waits for conditions, collects texts
 * and exposes the cinema's reservation state.
 */
package ru.zenlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cinema.ConfirmTicketsActivity;
import com.cinema.DetailsActivity;
import com.cinema.DetailsHallschemeActivity;
import com.cinema.MovieShowingDetails;
import com.cinema.PaymentFormMethodActivity;
import com.cinema.TabbedActivity;
import com.cinema.db.Reservation;
import com.cinema.db.ReservationDatabaseHelper;
import com.cinema.draw.HallschemeView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The showing, the hall scheme with seat choice, and the confirmed reservation. */
@RunWith(RobolectricTestRunner.class)
public class BuyingTest {
	private Host host;
	private TabbedActivity tabs;
	private SharedPreferences settings;
	private Purchase purchase;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		Context app = RuntimeEnvironment.getApplication();
		// This is the same preferences file the app reads, so the test can check the phone number
		// the app saves there.
		settings = app.getSharedPreferences(app.getString(R.string.app_preferences), Context.MODE_PRIVATE);
		tabs = Host.openTabs();
		purchase = new Purchase(tabs);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void showingListsPricesAndLeadsToHall() {
		MovieShowingDetails showing = purchase.showing();
		List<String> texts = Host.texts(showing.getWindow().getDecorView());
		assertTrue(texts.contains("Тихая гавань"));
		assertTrue(texts.contains("Октябрь"));
		assertTrue(texts.contains("Новый Арбат, 24"));
		assertTrue(texts.contains("Стандарт: 300 руб."));
		assertTrue(texts.contains("VIP: 500 руб."));
		assertTrue(((TextView) showing.findViewById(R.id.movie_showing)).getText().toString().endsWith(" 10:00, Зал 1"));
		ImageView poster = showing.findViewById(R.id.poster);
		// The poster arrives asynchronously, so the test waits for it instead of checking at once.
		Host.waitFor(() -> poster.getDrawable() != null);
		showing.findViewById(R.id.choose_ticket_btn).performClick();
		Intent hall = shadowOf(showing).getNextStartedActivity();
		assertEquals(DetailsHallschemeActivity.class.getName(), hall.getComponent().getClassName());
		// The default 0 would come back if the extra were missing, so this also proves the hall
		// intent carries the type.
		assertEquals(128, hall.getIntExtra("com.cinema.type", 0));
	}

	@Test
	public void scheduleHandlerAllowsReserveOnlyOnSale() {
		// Only schedule 1 is on sale; Reserve must be enabled for it alone, and only that button
		// is clicked.
		for (int id : new int[] { 1, 16 }) {
			Intent intent = new Intent(tabs, DetailsActivity.class).putExtra("com.cinema.type", 8)
					.putExtra("com.cinema.url", "schedules").putExtra("com.cinema.id", String.valueOf(id));
			tabs.startActivity("Schedule", "", intent, 8);
			DetailsActivity schedule = (DetailsActivity) tabs.getLocalActivityManager().getCurrentActivity();
			// Waits for both the button and a non-empty movie title, so the check runs after the
			// schedule's data is shown.
			Host.waitFor(() -> schedule.findViewById(R.id.reserve) != null && ((TextView) schedule.findViewById(R.id.movie)).length() > 0);
			Button reserve = schedule.findViewById(R.id.reserve);
			assertEquals(id == 1, reserve.isEnabled());
			if (id == 1) {
				reserve.performClick();
				assertEquals(MovieShowingDetails.class.getName(), FilmDetailsTest.nextStarted().getComponent().getClassName());
			}
		}
	}

	@Test
	public void hallFillsPageAndLimitsSeats() throws Exception {
		DetailsHallschemeActivity hall = purchase.hall();
		String scheme = shadowOf((WebView) hall.findViewById(R.id.draw_view)).getLastLoadDataWithBaseURL().data;
		// These checks read the HTML handed to the WebView, not anything rendered.
		assertFalse(scheme.contains("[["));
		assertTrue(scheme.contains("\"id\":1011001"));
		assertTrue(scheme.contains("'selected':'#2E7D32'"));
		assertTrue(scheme.contains("'sec_2':'"));
		LinearLayout legend = hall.findViewById(R.id.legend);
		assertEquals(2, legend.getChildCount());
		Button reserve = hall.findViewById(R.id.reserve);
		// Reserve stays disabled until a seat is chosen.
		assertFalse(reserve.isEnabled());

		HallschemeView.JavaScriptInterface page = Purchase.page(hall);
		// Tapping 1011001 to 1011005 selects five seats, which is the limit.
		for (int seat = 1011001; seat <= 1011005; seat++) Purchase.tap(page, seat);
		assertTrue(reserve.isEnabled());
		// The page asks on the WebView's JavaScript bridge thread, which has no looper.
		boolean[] canSelect = { true };
		// A one-element array carries the result out of the lambda, and join makes the assertion
		// wait for it.
		Thread bridge = new Thread(() -> canSelect[0] = page.canSelect("1011006"));
		bridge.start();
		bridge.join();
		assertFalse(canSelect[0]);
		// The refusal dialog appears asynchronously, so the test waits before reading its message.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("Можно забронировать не более 5 мест.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// A second tap on a selected seat deselects it, which leaves four seats and makes a sixth
		// selectable again.
		Purchase.tap(page, 1011005);
		assertFalse(page.selected("1011005"));
		assertTrue(page.canSelect("1011006"));

		reserve.performClick();
		Intent confirm = shadowOf(hall).getNextStartedActivity();
		ArrayList<String> seats = confirm.getStringArrayListExtra("com.cinema.seatsinfo");
		assertEquals(4, seats.size());
		// Seats travel to the confirm screen as JSON strings; the fourth is 1011004, whose number
		// is "4".
		assertEquals("4", new JSONObject(seats.get(3)).getString("number"));
	}

	@Test
	public void confirmReservesStoresAndOpensPaymentThenRefusesTakenSeats() throws Exception {
		// Two seats in row 1 are grouped as "места 1,2". The total 1100 matches 300 + 300 + 500
		// from the showing's two prices.
		ConfirmTicketsActivity confirm = purchase.confirm(1011001, 1011002, 1011033);
		String seats = ((TextView) confirm.findViewById(R.id.tickets_info)).getText().toString();
		assertTrue(seats.contains("Ряд 1, места 1,2"));
		assertTrue(seats.contains("Ряд 5, место 1"));
		assertEquals("1100 р.", ((TextView) confirm.findViewById(R.id.seats_price)).getText().toString());

		confirm.findViewById(R.id.buy_tickets_btn).performClick();
		// The first click, with no phone entered, shows the confirmation alert instead of going
		// on.
		assertEquals(confirm.getString(R.string.alert_confirm_text), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		EditText phone = confirm.findViewById(R.id.mobile_number);
		// Six digits leave an error on the field; ten digits clear it.
		phone.getText().append("916123");
		assertNotNull(phone.getError());
		phone.getText().append("4567");
		assertNull(phone.getError());
		confirm.findViewById(R.id.buy_tickets_btn).performClick();
		PaymentFormMethodActivity payment = Host.next(confirm);
		Intent form = payment.getIntent();
		// The payment form is opened for service 77 and the first reservation, id 1.
		assertEquals(77, form.getIntExtra("service_id", 0));
		assertEquals(1, form.getIntExtra("reservationId", 0));
		assertEquals("9161234567", form.getStringExtra("phoneNumber"));
		@SuppressWarnings("unchecked")
		HashMap<String, String> values = (HashMap<String, String>) form.getSerializableExtra("input_values");
		// Summ holds the bare number, without the currency text shown on screen.
		assertEquals("1100", values.get("Summ"));
		// The phone is saved, and the second purchase below finds it prefilled.
		assertEquals("9161234567", settings.getString("phoneNumber", null));
		assertTrue(confirm.isFinishing());

		ReservationDatabaseHelper helper = (ReservationDatabaseHelper) OpenHelperManager.getHelper(confirm);
		Reservation first = helper.getReservationDAO().queryForAll().get(0);
		assertEquals("Тихая гавань", first.getMovieTitle());
		// Three seats come back with the reservation because its seat collection is eager.
		assertEquals(3, first.getReservedSeats().size());
		assertEquals("cinema-partner", first.getPartnerId());

		// A second purchase marks the first, unpaid reservation "cancelled" locally and stores the
		// new one as "new". The host holds reservation 2 as reserved/new.
		ConfirmTicketsActivity again = purchase.confirm(1011004);
		assertEquals("9161234567", ((EditText) again.findViewById(R.id.mobile_number)).getText().toString());
		again.findViewById(R.id.buy_tickets_btn).performClick();
		Host.next(again);
		List<Reservation> stored = helper.getReservationDAO().queryForAll();
		assertEquals(2, stored.size());
		assertEquals("cancelled", stored.get(0).getPaymentStatus());
		assertEquals("new", stored.get(1).getPaymentStatus());
		assertArrayEquals(new String[] { "reserved", "new" }, host.cinema.reservationState(2));

		ConfirmTicketsActivity taken = purchase.confirm(1011001);
		taken.findViewById(R.id.buy_tickets_btn).performClick();
		// An earlier dialog can still be the latest one, so the wait also matches the exact
		// message of the taken-seat refusal.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& "Место 1 в ряду 1 уже занято".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
		// The refused purchase stores no reservation, so the count stays at 2.
		assertEquals(2, helper.getReservationDAO().countOf());
	}

	private static void assertArrayEquals(String[] expected, String[] actual) {
		org.junit.Assert.assertArrayEquals(expected, actual);
	}
}

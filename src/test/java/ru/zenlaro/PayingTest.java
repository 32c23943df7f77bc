/*
 * Robolectric tests for the payment flow, from the payment form to success or failure. Each test
 * starts a fresh Host and tabs, then uses Purchase to walk to the payment form for chosen seats.
 * From there it clicks the form, uses Host.runServices to run the services the app started, and
 * settles transactions through host.payments. Results are checked three ways: the reservation
 * state at host.cinema, the rows in the ORMLite database, and the screens that were started. The
 * tests expect reservation and transaction numbers to start at 1, so every test depends on the
 * setUp and tearDown pair running around it.
 */
package ru.zenlaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cinema.CinemaCardService;
import com.cinema.CinemaService;
import com.cinema.PaymentFormMethodActivity;
import com.cinema.ReservationDetailsActivity;
import com.cinema.SuccessScreen;
import com.cinema.TabbedActivity;
import com.cinema.db.Reservation;
import com.cinema.db.ReservationDatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;

import ru.privevik.pay.forms.db.PaymentForm;

/** The payment form, processing, progress, success and the transaction link. */
@RunWith(RobolectricTestRunner.class)
public class PayingTest {
	/**
	 * Holds the fake backends the tests reach as host.payments and host.cinema.
	 */
	private Host host;
	private TabbedActivity tabs;
	/**
	 * Purchase keeps the film's details screen after the first walk, so a second pay call in the
	 * same test starts from the same screen.
	 */
	private Purchase purchase;

	/**
	 * Runs before every test, so each test starts with a new host, new tabs and an empty Purchase.
	 */
	@Before
	public void setUp() throws Exception {
		host = Host.start();
		tabs = Host.openTabs();
		purchase = new Purchase(tabs);
	}

	@After
	public void tearDown() {
		// Stops the host started in setUp, so its state does not reach the next test.
		host.stop();
	}

	/**
	 * Throws ClassCastException if the view with this id is not a TextView.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * OpenHelperManager returns the one helper it shares for the application, so rows written by
	 * the app's screens and services are visible here.
	 */
	private ReservationDatabaseHelper database() {
		return (ReservationDatabaseHelper) OpenHelperManager.getHelper(RuntimeEnvironment.getApplication());
	}

	/**
	 * Two seats cost 600. Card is preselected, switching to phone gives an 18.00 commission and a
	 * 618 total, and the stored form, details polling and paid settlement all lead to
	 * SuccessScreen.
	 */
	@Test
	public void phonePaymentSettledPaidReachesSuccess() throws Exception {
		PaymentFormMethodActivity payment = purchase.pay("9161234567", 1011001, 1011002);
		assertEquals("Билеты в кино", text(payment, R.id.title));
		assertEquals("Тихая гавань", text(payment, R.id.movieTitlePMethod));
		assertEquals("600 руб.", text(payment, R.id.payment_sum));
		assertTrue(((RadioButton) payment.findViewById(R.id.payment_type_card_radio)).isChecked());
		// On the same 600, card shows a 19.00 commission and phone shows 18.00 a few lines below.
		assertEquals("Комиссия: 19.00 руб.", text(payment, R.id.payment_type_card_text_percent));

		// Clicking the whole phone row selects phone and fills in the number typed on the
		// confirmation screen.
		payment.findViewById(R.id.payment_type_phone_layout).performClick();
		assertEquals("9161234567", text(payment, R.id.payment_phone_number));
		assertEquals("Комиссия: 18.00 руб.", text(payment, R.id.payment_type_phone_text_percent));
		// 600 + 18.00 = 618. The screen shows whole rubles, while the stored total below is
		// "618.0".
		assertEquals("618 руб.", text(payment, R.id.payment_type_phone_sum));
		payment.findViewById(R.id.paymentConfirm).performClick();

		PaymentForm form = database().getPaymentFormDAO().queryForAll().get(0);
		// The phone choice is stored as payment type 1.
		assertEquals(Integer.valueOf(1), form.getPaymentType());
		assertEquals("618.0", form.getPriceTotal());
		assertEquals(2, form.getUserInputs().size());
		assertTrue(form.getServiceProperties().size() >= 5);
		com.j256.ormlite.dao.Dao<Reservation, Integer> reservations = database().getReservationDAO();
		// Exactly one reservation links to this form through its paymentFormId column.
		assertEquals(1, reservations.query(reservations.queryBuilder().where().eq("paymentFormId", form.getId()).prepare()).size());

		// The confirm click recorded the started intent; building the activity from it keeps its
		// extras, and setup() runs it through create, start and resume.
		ActivityController<ReservationDetailsActivity> shown = Robolectric.buildActivity(ReservationDetailsActivity.class, shadowOf(payment).getNextStartedActivity()).setup();
		ReservationDetailsActivity details = shown.get();
		assertTrue(Host.texts(details.getWindow().getDecorView()).containsAll(Arrays.asList("Ряд 1, место 1", "Ряд 1, место 2")));
		// Polling of the payment starts only once the services the app started are run here.
		Host.runServices();
		// "исполнение платежа" is the status shown while the payment waits for settlement.
		Host.waitFor(() -> "исполнение платежа".equals(text(details, R.id.status_text)));
		assertEquals(View.VISIBLE, details.findViewById(R.id.status_layout).getVisibility());

		// The user leaves the screen while the payment waits: its polling stops, and starts again on return.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Stopping the screen must end its polling task, so the wait checks that the AsyncTask
		// pool has no active thread left.
		shown.pause().stop();
		Host.waitFor(() -> tasks.getActiveCount() == 0);
		// Restart then resume is the order Android uses for a stopped activity that comes back.
		shown.restart().resume();

		Host.waitFor(() -> host.payments.lastTransaction() == 1);
		// Marks transaction 1 as paid, and the details screen then moves on to SuccessScreen.
		host.payments.settle(1, true);
		SuccessScreen success = Host.next(details);
		// Index 0 of the state pair is the reservation's state and index 1 its payment state; the
		// other tests read them the same way.
		assertArrayEquals(new String[] { "approved", "paid" }, host.cinema.reservationState(1));
		assertEquals("Тихая гавань", text(success, R.id.movie_title));
		// Seats 1011001 and 1011002 are shown as row 1, seats 1 and 2.
		assertEquals("Ряд 1, места 1,2", text(success, R.id.tickets_info));
		assertEquals("600 р.", text(success, R.id.seats_price));
		assertEquals("№ платежа: 1", text(success, R.id.payment_id));
		// The phone number shows only its first three and last four digits.
		assertEquals("Источник оплаты: 916***4567", text(success, R.id.payment_client_id));
		// Only the length of the reservation id is fixed, so only its length is checked.
		assertEquals(6, text(success, R.id.reservationId).length());
		assertEquals("paid", database().getReservationDAO().queryForAll().get(0).getPaymentStatus());
	}

	/**
	 * Three seats take the total past the phone method's 10 to 1000 ruble range, so only card is
	 * possible. Card opens a payment page, a failed settlement cancels the reservation, and the
	 * transaction link then shows the failure.
	 */
	@Test
	public void cardPaymentOpensPageAndFailedShowsCheckThroughTransactionLink() throws Exception {
		PaymentFormMethodActivity payment = purchase.pay("9161234567", 1011001, 1011002, 1011033);
		RadioButton phone = payment.findViewById(R.id.payment_type_phone_radio);
		assertFalse(phone.isEnabled());
		assertEquals("Доступно только при сумме платежа от 10 до 1000 рублей", text(payment, R.id.payment_type_phone_text_percent));
		assertEquals("Комиссия: 26.50 руб.", text(payment, R.id.payment_type_card_text_percent));
		assertEquals("1127 руб.", text(payment, R.id.payment_type_card_sum));
		payment.findViewById(R.id.paymentConfirm).performClick();

		ReservationDetailsActivity details = Host.next(payment);
		Host.runServices();
		Intent page = null;
		// The details screen may start other activities before the browser page, so intents are
		// read until an ACTION_VIEW one arrives. The one-element array lets the lambda hand the
		// intent out, because a lambda cannot assign a local variable.
		while (page == null || !Intent.ACTION_VIEW.equals(page.getAction())) {
			Intent[] next = new Intent[1];
			Host.waitFor(() -> (next[0] = shadowOf(details).getNextStartedActivity()) != null);
			page = next[0];
		}
		assertEquals(Uri.parse("http://127.0.0.1:18081/pay/1?returnUrl=zenlaro://transaction/1"), page.getData());

		host.payments.settle(1, false);
		// After the failure, the first service run is CinemaCardService, and it is what cancels
		// reservation 1.
		List<android.app.Service> card = Host.runServices();
		assertEquals(CinemaCardService.class, card.get(0).getClass());
		Host.waitFor(() -> "cancelled".equals(host.cinema.reservationState(1)[0]));

		// Delivers the link to tabs that are already open; the tabs answer by starting the details
		// screen for transaction 1.
		tabs.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zenlaro://transaction/1")));
		Host.runServices();
		ReservationDetailsActivity check = (ReservationDetailsActivity) Host.launch(shadowOf(tabs).getNextStartedActivity());
		assertEquals(1, check.getIntent().getIntExtra("transactionId", 0));
		ImageView icon = check.findViewById(R.id.status_icon);
		// The icon is identified by the resource id its drawable was created from.
		assertEquals(R.drawable.ico_status_fail_big, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("прошёл неудачно", text(check, R.id.status_text));
		Reservation stored = database().getReservationDAO().queryForAll().get(0);
		// The local reservation stores the transaction id as the string "1".
		assertEquals("1", stored.getTransactionId());

		// Started by the link, the tabs open its details once.
		while (FilmDetailsTest.nextStarted() != null) ;
		// The intents recorded earlier were drained just above, so the next two checks see only
		// what these new tabs start: one details screen and nothing more.
		Robolectric.buildActivity(TabbedActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("zenlaro://transaction/1"))).setup();
		assertEquals(ReservationDetailsActivity.class.getName(), FilmDetailsTest.nextStarted().getComponent().getClassName());
		assertNull(FilmDetailsTest.nextStarted());
	}

	/**
	 * A null intent is what a service receives when it is restarted without its intent. Both
	 * services must stop themselves rather than keep running with nothing to poll.
	 */
	@Test
	public void servicesRestartedWithoutTheirIntentStop() {
		for (Class<? extends Service> type : Arrays.<Class<? extends Service>>asList(CinemaService.class, CinemaCardService.class)) {
			Service service = Robolectric.buildService(type).create().get();
			service.onStartCommand(null, 0, 1);
			assertTrue(shadowOf(service).isStoppedBySelf());
		}
	}

	/**
	 * Without a transactionId extra, the card service checks each form that is still waiting; here
	 * the one failed form leads to reservation 1 being cancelled.
	 */
	@Test
	public void cardServiceStartedWithoutATransactionPollsEachWaitingForm() throws Exception {
		PaymentFormMethodActivity payment = purchase.pay("9161234567", 1011001);
		payment.findViewById(R.id.paymentConfirm).performClick();
		Host.next(payment);
		Host.runServices();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Host.waitFor(() -> app.peekNextStartedService() != null);
		// Reuses the intent the app sent to the service, with the transaction id removed.
		Intent sweep = app.getNextStartedService();
		sweep.removeExtra("transactionId");
		host.payments.settle(1, false);
		// Settlement happens before the service starts, so the service's first check already finds
		// the failure.
		Robolectric.buildService(CinemaCardService.class, sweep).create().startCommand(0, 1);
		Host.waitFor(() -> "cancelled".equals(host.cinema.reservationState(1)[0]));
	}

	/**
	 * The second form preselects phone, because phone was chosen last time. A CinemaService
	 * instance built by hand receives both payments and stops itself only after the second one
	 * settles.
	 */
	@Test
	public void secondPhonePaymentChecksItsNumberAndTheServiceRunsUntilBothEnd() throws Exception {
		// Runs the services started while the tabs opened, so the started-service intents read
		// below are the payments' own.
		Host.runServices();
		PaymentFormMethodActivity first = purchase.pay("9161234567", 1011001);
		first.findViewById(R.id.payment_type_phone_layout).performClick();
		first.findViewById(R.id.paymentConfirm).performClick();
		// Consumes the screen started by the first confirmation.
		FilmDetailsTest.nextStarted();

		// The phone chosen last time is selected again, with its number checked.
		PaymentFormMethodActivity second = purchase.pay("9161234567", 1011002);
		assertTrue(((RadioButton) second.findViewById(R.id.payment_type_phone_radio)).isChecked());
		EditText number = second.findViewById(R.id.payment_phone_number);
		// Three digits are too short for the phone field, so confirm stays disabled until ten
		// digits are entered.
		number.setText("916");
		assertFalse(second.findViewById(R.id.paymentConfirm).isEnabled());
		number.setText("9167654321");
		second.findViewById(R.id.paymentConfirm).performClick();

		// Both payments are sent by one running service, which stops only when the last one ends.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The first intent goes to the service with start id 1. The second goes to the same
		// instance with start id 2, as happens with a service that is already running.
		ServiceController<CinemaService> service = Robolectric.buildService(CinemaService.class, app.getNextStartedService()).create().startCommand(0, 1);
		Host.waitFor(() -> host.payments.lastTransaction() == 1);
		service.withIntent(app.getNextStartedService()).startCommand(0, 2);
		Host.waitFor(() -> host.payments.lastTransaction() == 2);
		host.payments.settle(1, true);
		Host.waitFor(() -> "paid".equals(host.cinema.reservationState(1)[1]));
		// After transaction 1 is paid, the service must still be running half a second later,
		// because transaction 2 has not settled yet.
		Host.idle(500);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		host.payments.settle(2, true);
		Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	/**
	 * With the clientIdField extra set to "ReservationId", the form shows the client id field and
	 * stores the reservation id, 1, as the client id value.
	 */
	@Test
	public void clientIdFieldNamedByTheCallerIsShownAndStored() throws Exception {
		PaymentFormMethodActivity given = purchase.pay("9161234567", 1011001);
		// Copying the intent keeps all the original extras and adds only clientIdField.
		PaymentFormMethodActivity payment = (PaymentFormMethodActivity) Host.launch(new Intent(given.getIntent()).putExtra("clientIdField", "ReservationId"));
		Host.waitFor(() -> payment.findViewById(R.id.paymentConfirm) != null);
		assertEquals(View.VISIBLE, payment.findViewById(R.id.client_id_field_name).getVisibility());
		payment.findViewById(R.id.paymentConfirm).performClick();
		assertEquals("1", database().getPaymentFormDAO().queryForAll().get(0).getClientIdFieldValue());
	}

	/**
	 * Back on the form cancels reservation 1 and finishes the form. Menu item 2 cancels
	 * reservation 2 and starts the tabs.
	 */
	@Test
	public void backAndMenuCancelTheReservation() throws Exception {
		PaymentFormMethodActivity payment = purchase.pay("9161234567", 1011001);
		payment.onBackPressed();
		Host.waitFor(() -> "cancelled".equals(host.cinema.reservationState(1)[0]));
		assertTrue(payment.isFinishing());

		PaymentFormMethodActivity second = purchase.pay("9161234567", 1011002);
		second.onOptionsItemSelected(new RoboMenuItem(2));
		Host.waitFor(() -> "cancelled".equals(host.cinema.reservationState(2)[0]));
		assertEquals(TabbedActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pollingThatGivesUpCancelsPaymentAndReservation() throws Exception {
		// MAXIMUM_ATTEMPTS is static, so the old value is saved here and restored in finally;
		// otherwise the zero would stay in place for later tests.
		int attempts = CinemaService.MAXIMUM_ATTEMPTS;
		// With zero attempts allowed, polling gives up at once, which cancels both the payment and
		// the reservation.
		CinemaService.MAXIMUM_ATTEMPTS = 0;
		try {
			PaymentFormMethodActivity payment = purchase.pay("9161234567", 1011001);
			payment.findViewById(R.id.payment_type_phone_layout).performClick();
			payment.findViewById(R.id.paymentConfirm).performClick();
			Host.runServices();
			Host.waitFor(() -> "cancelled".equals(host.cinema.reservationState(1)[0]));
			PaymentForm form = database().getPaymentFormDAO().queryForAll().get(0);
			// Internal status 4 and transaction status -1 are the values stored when polling gives
			// up.
			assertEquals(Integer.valueOf(4), form.getInternalStatus());
			assertEquals(Integer.valueOf(-1), form.getTransactionStatus());
		} finally {
			CinemaService.MAXIMUM_ATTEMPTS = attempts;
		}
	}
}

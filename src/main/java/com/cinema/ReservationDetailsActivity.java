/*
 * Shows one cinema reservation with its payment state and, while a payment is still open, polls
 * the stored payment form until it settles. onCreate resolves the reservation and payment form
 * from the intent extras, fills the movie, cinema, date, price and seat views, and requests the
 * schedule record so the poster can be loaded. onStart picks a polling task by payment type. The
 * task publishes status text to the screen, and its onPostExecute either hands a waiting card
 * payment to the browser and a background service or shows the final receipt through showCheck.
 * onStop cancels the task, and onStart starts it again when the screen returns.
 */
package com.cinema;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cinema.db.Reservation;
import com.cinema.db.ReservationDatabaseHelper;
import com.cinema.db.ReservedSeat;
import com.cinema.helper.ImageUrl;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.forms.db.PaymentForm;
import ru.privevik.pay.http.HttpCache;
import ru.privevik.pay.http.ImageLoader;
import ru.privevik.pay.http.JSONLoader;
import ru.privevik.pay.services.PaymentService;

public class ReservationDetailsActivity extends OrmLiteBaseActivity<ReservationDatabaseHelper> {

	private final static String STATUS_TOKEN = "status";
	/**
	 * Factor applied to the card polling delay on every tenth attempt; with TIMER_DELAY of 10 s
	 * the sleep goes 10 s, 20 s, 40 s and so on.
	 */
	private static final int MULTIPLICITY = 2;
	/**
	 * Upper bound on polls for both tasks; the card task stops after 60 sleeps, the phone task
	 * after 61 because its counter starts at 0.
	 */
	private static final int MAXIMUM_ATTEMPTS = 60;
	private static final long TIMER_DELAY = 1000 * 10; // 10 seconds
	private Dao<PaymentForm, Integer> paymentDao;
	/**
	 * Zero means the id was not supplied. onCreate replaces reservationId and paymentFormId with
	 * the ids of the records it finds, and showCheck forwards them to the success screen.
	 */
	private int transactionId = 0;
	private int paymentFormId = 0;
	private int reservationId = 0;
	private ApplicationContext applicationContext;
	private Dao<Reservation, Integer> reservationDao;
	private Dao<ReservedSeat, Integer> reservedSeatDao;
	// The polling task started in onStart; it is cancelled in onStop.
	private AsyncTask<String, String, PaymentForm> paymentTask;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history_details_in_progress);

		applicationContext = (ApplicationContext) getApplication();
		Bundle extras = getIntent().getExtras();
		PaymentForm pf = null;

		// Missing extras leave all ids at 0, so neither reservation lookup runs and r stays null,
		// which takes the canceled branch below.
		if (extras != null) {
			transactionId = extras.getInt("transactionId");
			paymentFormId = extras.getInt("id");
			reservationId = extras.getInt("reservationId");
		}

		Reservation r = null;

		try {
			reservationDao = getHelperInternal(this).getReservationDAO();

			// The reservation id takes priority; the transaction id is only a fallback lookup key.
			if (reservationId != 0) {
				r = getReservationById(reservationDao, reservationId);
			} else if (transactionId != 0) {
				r = getReservationByTransactionId(reservationDao, transactionId);
			}
			if (r != null) {
				// Keeps reservationId in step with the record actually found, since showCheck and
				// the phone task's cancellation read this field.
				reservationId = r.getReservationId();
			}
		} catch (SQLException e) {
			Log.v("Cinema", "Cannot get reservation " + e.getMessage());
		}

		try {
			paymentDao = getHelperInternal(this).getPaymentFormDAO();

			// Both keys are passed. When the extras gave no form id, the id of the returned form
			// is stored so onStart and showCheck use it.
			pf = PaymentService.getPaymentForm(paymentDao, paymentFormId, transactionId);

			if (paymentFormId == 0 && pf != null) {
				paymentFormId = pf.getId();
			}
		} catch (SQLException e) {
			Log.v("payments", "Exception (PaymentHistoryDetailedActivity): " + e.getMessage());
		}

		if (r != null) {
			TextView movieTitle = (TextView) findViewById(R.id.movieTitleDetails);
			if (movieTitle != null) {
				movieTitle.setText(r.getMovieTitle());
			}

			TextView cinemaName = (TextView) findViewById(R.id.cinema);
			if (cinemaName != null) {
				cinemaName.setText("Кинотеатр: " + r.getCinemaName());
			}

			TextView cinemaAddress = (TextView) findViewById(R.id.cinema_address);
			if (cinemaAddress != null) {
				cinemaAddress.setText(r.getAddress());
			}

			TextView scheduleDate = (TextView) findViewById(R.id.schedule_date);
			if (scheduleDate != null) {
				scheduleDate.setText(r.getDateString());
			}

			// The poster is not stored with the reservation; it comes from the schedule record
			// fetched asynchronously, and JSONHandler loads it when the reply arrives.
			if ((r != null) && (r.getScheduleId() != null)) {
				JSONLoader json_loader = new JSONLoader(getResources().getString(R.string.cinema_service_url), getResources().getString(R.string.cinema_cookie_domain), new JSONHandler(),
						(ApplicationContext) getApplication(), getResources().getString(R.string.cinema_auth_header_data));

				json_loader.execute("schedules/" + r.getScheduleId());
			}

			TextView paymentSum = (TextView) findViewById(R.id.payment_sum);
			// The stored price is a decimal string printed with no fraction digits, e.g. "350.0"
			// becomes "350 р."; a non-numeric price throws NumberFormatException here.
			paymentSum.setText(String.format("%.0f р.", Double.parseDouble(r.getPrice())));

			List<ReservedSeat> reserved_seats = new ArrayList<ReservedSeat>();
			// The seats come from a lazy ORMLite collection whose iterator holds a database
			// cursor. They are copied into a list first, and the iterator is closed in finally so
			// the cursor is released even if iteration fails.
			CloseableIterator<ReservedSeat> iterator = r.getReservedSeats().iterator();
			try {
				while (iterator.hasNext()) {
					ReservedSeat reserved_seat = iterator.next();
					reserved_seats.add(reserved_seat);
				}
			}

			finally {
				try {
					iterator.close();
				} catch (SQLException e) {
					Log.v("payments", "Exception (PaymentHistoryDetailedActivity): " + e.getMessage());
				}
			}

			// Each seat becomes one text row in a vertical layout inside a ScrollView, so a long
			// seat list scrolls within the placeholder.
			ScrollView scroll_view = new ScrollView(this);
			LinearLayout seats_layout = new LinearLayout(this);

			seats_layout.setOrientation(LinearLayout.VERTICAL);
			scroll_view.addView(seats_layout);
			for (ReservedSeat reserved_seat : reserved_seats) {
				TextView seat_view = new TextView(this);
				seat_view.setText("Ряд " + reserved_seat.getRow() + ", место " + reserved_seat.getNumber());
				seats_layout.addView(seat_view);
			}

			LinearLayout child_placeholder = (LinearLayout) findViewById(R.id.child_placeholder);
			if (child_placeholder != null) {
				// Clears whatever the layout placed there before inserting the seat list.
				child_placeholder.removeAllViews();
				child_placeholder.addView(scroll_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				child_placeholder.setVisibility(View.VISIBLE);
			}

			// Shows an initial status from the form read above; onStart may replace it once
			// polling begins.
			setStatusText(pf);

		} else {
			// Without a reservation there is nothing to show, so the screen reports the payment as
			// canceled and closes itself.
			hideStatusProgress();
			showCheck(PaymentForm.TRANSACTION_STATUS_CANCELED, reservationId, "");
			setStatusText(PaymentService.getStringPaymentStatus(PaymentForm.TRANSACTION_STATUS_CANCELED), "");
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not call super, so this activity is not finished by it; the tabbed screen is
		// started on top instead.
		Intent in = new Intent(ReservationDetailsActivity.this, TabbedActivity.class);
		startActivity(in);
	}

	/**
	 * Receives the schedule reply requested in onCreate and turns its embedded movie JSON into a
	 * poster URL.
	 */
	private class JSONHandler implements JSONLoader.Handler {

		@Override
		public void requestFinished(List<HashMap<String, String>> output, String error) {

			if (output != null) {
				if (!output.isEmpty()) {
					// Only the first row of the reply is read. Its movie field holds a JSON object
					// as a string, whose poster value is combined with the image base URL and the
					// 128x128 size.
					HashMap<String, String> map = output.get(0);

					if (map != null && map.get("movie") != null) {
						try {
							JSONObject movie = new JSONObject(map.get("movie"));

							String poster_url = ImageUrl.get(applicationContext.getContext().getResources().getString(R.string.cinema_images_url),
									movie.getString("poster"), "128x128");

							loadImage(R.id.poster, poster_url);

						} catch (Exception e) {
							// Any parse or lookup failure leaves the poster view as it was.
							Log.v("cinema", "Exception (ReservationDetailsActivity - loadImage): " + e.getMessage());
						}

					}
				}
			}
		}

		@Override
		public void registrationRequired(String error) {
		}

		/**
		 * Shows a cached copy at once when there is one, then always queues a load through the
		 * shared pool, so the view may be set twice. A null or blank URL does nothing.
		 */
		private void loadImage(int view_id, String url) {
			final ImageView title_logo_image = (ImageView) findViewById(view_id);
			InputStream stream = null;

			if (url != null && url.trim().length() > 0) {
				// Show the cached image right away, then request it through the loader pool
				if (title_logo_image != null && HttpCache.getInstance().cached(url)) {
					try {
						stream = HttpCache.getInstance().get(url);
						if (stream != null) {
							title_logo_image.setImageDrawable(Drawable.createFromStream(stream, "src"));
						}
					} catch (Exception e) {
						Log.v("payments", "Exception (PaymentHistoryDetailedActivity - loadImage): " + e.getMessage());
					} finally {
						// The cache stream is closed here whether decoding succeeded or not.
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException e) {
								Log.v("payments", "PaymentHistoryDetailedActivity - loadImage: cannot close stream");
							}
						}
					}
				}

				applicationContext.getImageLoaderPoolInstance().addTask(url, new ImageHandler(title_logo_image, url));
			}
		}
	}

	/**
	 * Callback for the image loader pool, bound to one ImageView and the URL it was created for.
	 */
	private class ImageHandler implements ImageLoader.Handler {
		private ImageView iv_;

		public ImageHandler(ImageView iv, String url) {
			iv_ = iv;
			// The tag marks which URL this view is currently waiting for; a later handler for the
			// same view overwrites it.
			iv_.setTag(url);
		}

		@Override
		public void requestFinished(Drawable image, String url, String error) {
			// Drops the result when the view has since been tagged with a different URL, so an
			// older, slower download cannot replace a newer poster.
			if (image != null && iv_.getTag().equals(url)) {
				iv_.setImageDrawable(image);
			}
		}

		@Override
		public int getId() {
			// Derived from the ImageView, so all handlers for the same view report the same id.
			return iv_.hashCode();
		}
	}

	/**
	 * Runs after onCreate and on every return after onStop, restarting polling when the payment is
	 * still open.
	 */
	protected void onStart() {
		super.onStart();

		try {
			Dao<PaymentForm, Integer> paymentDao = getHelperInternal(this).getPaymentFormDAO();
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// transactionId is re-read from the extras while paymentFormId keeps the value
				// onCreate resolved.
				transactionId = extras.getInt("transactionId");
			}

			PaymentForm pf = PaymentService.getPaymentForm(paymentDao, paymentFormId, transactionId);

			// No form, no status yet or a waiting status all mean the outcome is unknown, so the
			// progress area is shown until a task settles it.
			if (pf == null || pf.getTransactionStatus() == null || pf.getTransactionStatus() == PaymentForm.TRANSACTION_STATUS_WAIT) {
				showStatusProgress();
			}

			// Card payments are polled only while not finished, mobile payments whenever the form
			// exists; everything else, including a missing form, shows its final state straight
			// away.
			if (pf != null && PaymentForm.PAYMENT_TYPE_CARD == pf.getPaymentType() && !isTransactionFinished(pf)) {
				paymentTask = new PaymentCardTask(pf.getId());

				paymentTask.execute("");
			} else if (pf != null && PaymentForm.PAYMENT_TYPE_MOBILE == pf.getPaymentType()) {
				paymentTask = new PaymentPhoneTask(pf.getId());

				paymentTask.execute("");
			} else {
				setStatusText(pf);
				hideStatusProgress();

				// With no form, the transaction id from the extras and empty details are shown,
				// and getStatusCode reports canceled.
				int id = pf != null ? pf.getTransactionId() : transactionId;
				String paymentDetails = pf != null ? pf.getPaymentDetails() : "";
				showCheck(getStatusCode(pf), id, paymentDetails);
			}
		} catch (SQLException e) {
			Log.v("Payment History Details", "Exception: " + e.getMessage());
		}
	}

	/**
	 * True when the internal status is CANCELED or the transaction status is SUCCESS or CANCELED.
	 * A null form, or a null status with any other internal status, counts as not finished.
	 */
	private static boolean isTransactionFinished(PaymentForm pf) {
		if (pf != null) {
			return PaymentForm.CANCELED == pf.getInternalStatus() || pf.getTransactionStatus() != null
					&& (pf.getTransactionStatus() == PaymentForm.TRANSACTION_STATUS_SUCCESS || pf.getTransactionStatus() == PaymentForm.TRANSACTION_STATUS_CANCELED);
		}

		return false;
	}

	/**
	 * Polls a card payment form in the background with a growing delay, publishing status text,
	 * until it reaches a queued-wait or final state, then either sends the user to the payment
	 * page or shows the result.
	 */
	private class PaymentCardTask extends AsyncTask<String, String, PaymentForm> {
		private int paymentFormId;

		private PaymentCardTask(int paymentFormId) {
			this.paymentFormId = paymentFormId;
		}

		@Override
		protected PaymentForm doInBackground(String... parameters) {
			PaymentForm pf = null;

			try {
				Dao<PaymentForm, Integer> paymentDao = getHelperInternal(ReservationDetailsActivity.this).getPaymentFormDAO();
				int number_attempt = 1;
				int multiplicity = 1;

				// The loop ends when the static isTransactionWaitOrCompleted check holds, or at
				// once if the database read fails, because the inner check then returns true.
				while (!isTransactionWaitOrCompleted(paymentDao)) {
					try {
						PaymentForm form = PaymentService.getPaymentForm(paymentDao, this.paymentFormId);

						String status = form.getStatusText();

						// Если нет текущего статуса, пошлем общий
						// Если бэкэнд присылает что-то - показываем
						if (null == status || status.trim().length() == 0) {
							// With no backend text, the generic text for the transaction status is
							// used, falling back to code 4 when the status is null.
							status = PaymentService.getStringPaymentStatus(form.getTransactionStatus() == null ? 4 : form.getTransactionStatus());
						}

						publishProgress(status);

						// The fraction of number_attempt / 10 is zero only on multiples of ten.
						// Trace: attempts 1 to 9 sleep 10 s, attempt 10 doubles to 20 s, attempt
						// 20 to 40 s, up to 640 s at attempt 60; the 60 sleeps add up to 6930 s
						// before the limit throws.
						int wholeMultiplier = (int) (number_attempt / 10d);
						double timeoutMultiplier = number_attempt / 10d;

						// Every tenth attempt doubles the delay
						if ((timeoutMultiplier - wholeMultiplier) == 0) {
							multiplicity *= MULTIPLICITY;
						}

						Thread.sleep(TIMER_DELAY * multiplicity);
						number_attempt++;

						if (number_attempt > MAXIMUM_ATTEMPTS) {
							// Reaching the limit reuses the interrupted path, so a timeout and a
							// cancellation both leave the loop through the outer catch.
							throw new InterruptedException();
						}
					} catch (InterruptedException e) {
						Log.v("payments", "Exception (PaymentCardTask): " + e.getMessage());
						// Rewraps the interruption so it escapes the loop to the outer catch.
						throw new Exception(" Payment Exception: " + e.getMessage());
					}
				}

				// Normal exit: the form is read once more to return its latest state.
				pf = paymentDao.queryForId(this.paymentFormId);
			} catch (Exception e) {
				Log.v("payments", "Exception (PaymentCardTask): " + e.getMessage());

				// A task cancelled because the screen stopped leaves the payment as it is.
				if (!isCancelled()) {
					// A timeout or a failed read reaches this point without cancellation, so the
					// payment is cleaned up.
					PaymentService.cleanupPayment(paymentDao, paymentFormId);
				}
			}

			/*
			 * Если во время получения статуса произошла ошибка то покажем
			 * предыдущий
			 */
			try {
				// Runs on both paths, so the returned form is the stored state after any cleanup.
				pf = paymentDao.queryForId(paymentFormId);
			} catch (SQLException e) {
				Log.v("payments", "Exception (PaymentHistoryDetailedActivity): " + e.getMessage());
			}

			return pf;
		}

		protected void onProgressUpdate(String... status) {
			// Runs on the UI thread with each text from publishProgress; only the first value is
			// used.
			setStatusText(status[0], "");
		}

		/**
		 * Reads the form fresh on every loop pass; a failed read returns true, so a database error
		 * ends polling instead of repeating it.
		 */
		private boolean isTransactionWaitOrCompleted(Dao<PaymentForm, Integer> paymentDao) {
			PaymentForm pf = null;

			try {
				pf = paymentDao.queryForId(paymentFormId);

				return ReservationDetailsActivity.isTransactionWaitOrCompleted(pf);
			} catch (SQLException e) {
				Log.v("payments", "Exception (PaymentHistoryDetailedActivity): " + e.getMessage());
			}

			return true;
		}

		@Override
		protected void onPostExecute(PaymentForm pf) {
			// A waiting transaction means the card details must be entered on the payment server,
			// so the browser is opened; any other non-null form is final and the receipt is shown.
			if (pf != null && pf.getTransactionStatus() != null && PaymentForm.TRANSACTION_STATUS_WAIT == pf.getTransactionStatus()) {
				String uriStr = "";

				try {
					uriStr = pf.getPaymentServer();

					/*
					 * Иногда бэкэнд присылает в параметрах статус, например,
					 * ?status=5. Надо проверять эту ситуацию, чтобы вместо
					 * вопросительного знака перед параметром ставить &
					 */
					Uri uri = Uri.parse(uriStr);
					String separator = "?";

					// For instance, a server value whose query is status=5 is followed by &, then
					// the app URL and transaction id; a value with no query gets ? instead.
					if (uri.getQuery() != null && uri.getQuery().contains(STATUS_TOKEN)) {
						separator = "&";
					}

					uri = Uri.parse(uriStr + separator + getResources().getString(R.string.app_url) + pf.getTransactionId());

					Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
					startActivity(i);

					// Update the internal status of the payment form
					UpdateBuilder<PaymentForm, Integer> updateBuilderInt = paymentDao.updateBuilder();

					// Records in the form that the payment moved to the web page; this happens
					// only after the browser intent has been started.
					updateBuilderInt.updateColumnValue("internalStatus", PaymentForm.IN_PROGRESS_WEB);
					updateBuilderInt.where().eq("id", pf.getId());
					paymentDao.update(updateBuilderInt.prepare());

					// The card service is started with the transaction id and the payment service
					// URL, cookie domain and auth header data from resources.
					Intent servicePaymentIntent = new Intent(ReservationDetailsActivity.this, CinemaCardService.class);
					servicePaymentIntent.putExtra("transactionId", pf.getTransactionId());
					servicePaymentIntent.putExtra("serviceUrl", getResources().getString(R.string.payments_service_url));
					servicePaymentIntent.putExtra("cookieDomain", getResources().getString(R.string.payments_cookie_domain));
					servicePaymentIntent.putExtra("authHeaderData", getResources().getString(R.string.payments_auth_header_data));
					startService(servicePaymentIntent);
				} catch (Exception e) {
					// If the browser cannot be opened or the update fails, the form is shown as it
					// stands, the same as a finished payment.
					setStatusText(pf);
					hideStatusProgress();
					showCheck(getStatusCode(pf), pf.getTransactionId(), pf.getPaymentDetails());
					Log.v("payments", "Exception (ReservationDetailedActivity): cannot start browser intent", e);
				}

			} else if (pf != null) {
				setStatusText(pf);
				hideStatusProgress();

				int paymentStatus = getStatusCode(pf);
				int transactionId = pf.getTransactionId();

				showCheck(paymentStatus, transactionId, pf.getPaymentDetails());
			}
		}
	}

	/**
	 * Polls a mobile payment at a fixed 10 s interval while its internal status is IN_PROGRESS or
	 * IN_QUEUE; on timeout it cleans up the payment and cancels the reservation.
	 */
	private class PaymentPhoneTask extends AsyncTask<String, String, PaymentForm> {
		private int paymentFormId;

		private PaymentPhoneTask(int paymentFormId) {
			this.paymentFormId = paymentFormId;
		}

		@Override
		protected PaymentForm doInBackground(String... parameters) {
			PaymentForm result = null;
			try {
				Dao<PaymentForm, Integer> paymentDao = getHelperInternal(ReservationDetailsActivity.this).getPaymentFormDAO();
				int number_attempt = 0;

				// The form is read twice per pass, once for the loop test and once for the status
				// text; a missing form ends the loop because statusInProgress returns false for
				// null.
				while (true == statusInProgress(PaymentService.getPaymentForm(paymentDao, paymentFormId))) {
					try {
						PaymentForm pf = PaymentService.getPaymentForm(paymentDao, paymentFormId);
						String status = pf.getStatusText();

						// Если нет текущего статуса, пошлем общий
						// Если бэкэнд присылает что-то - показываем
						if (null == status || status.trim().length() == 0) {
							status = PaymentService.getStringPaymentStatus(pf.getTransactionStatus() == null ? 4 : pf.getTransactionStatus());
						}

						publishProgress(status);
						// Fixed delay: with the counter starting at 0, the limit of 60 is passed
						// after 61 sleeps, about 610 s.
						Thread.sleep(TIMER_DELAY);
						number_attempt++;

						if (number_attempt > MAXIMUM_ATTEMPTS) {
							throw new InterruptedException();
						}
					} catch (InterruptedException e) {
						// A task cancelled because the screen stopped leaves the payment as it is.
						if (isCancelled()) {
							throw new Exception(" Payment polling cancelled");
						}
						// Only a timeout gets here. The payment is cleaned up and the reservation
						// named by the activity's reservationId is canceled before the failure is
						// rethrown.
						CinemaService.cleanupPayment(paymentDao, paymentFormId);
						try {
							Dao<Reservation, Integer> reservationDao = getHelperInternal(ReservationDetailsActivity.this).getReservationDAO();
							PaymentFormMethodActivity.cancelReservation(reservationId, reservationDao, applicationContext);
						} catch (SQLException e1) {
							Log.v("PaymentFormMethodActviity:", "cancel", e1);
						}

						Log.v("payments", "Exception (PaymentPhoneTask): " + e.getMessage());
						throw new Exception(" Payment Exception: " + e.getMessage());
					}
				}

			} catch (Exception e) {
				Log.v("payments", "Exception (PaymentPhoneTask): " + e.getMessage());
			} finally {
				try {
					// Runs after success, timeout or cancellation, so the caller gets the form as
					// stored, or null if the read fails.
					result = paymentDao.queryForId(paymentFormId);
				} catch (SQLException e) {
					Log.v("payments", "Exception (PaymentPhoneTask): " + e.getMessage());
				}
			}

			return result;
		}

		protected void onProgressUpdate(String... status) {
			setStatusText(status[0], "");
		}

		@Override
		protected void onPostExecute(PaymentForm pf) {
			// Only final states and a missing status show the receipt; a form still waiting keeps
			// the progress area visible.
			if (pf != null && (pf.getTransactionStatus() == null || PaymentForm.TRANSACTION_STATUS_SUCCESS == pf.getTransactionStatus() || PaymentForm.TRANSACTION_STATUS_CANCELED == pf
					.getTransactionStatus())) {
				setStatusText(pf);
				hideStatusProgress();
				showCheck(getStatusCode(pf), pf.getTransactionId(), pf.getPaymentDetails());
			}
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Titles go into the layout's own title view rather than the window title, and nothing
		// happens if the layout has none.
		TextView tv_title = (TextView) findViewById(R.id.title);
		if (tv_title != null) {
			tv_title.setText(title);
		}
	}

	private void hideStatus() {
		LinearLayout status_layout = (LinearLayout) findViewById(R.id.status_layout);

		if (status_layout != null) {
			status_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the whole status block, the progress indicator included.
	 */
	private void hideStatusProgress() {
		LinearLayout status_layout = (LinearLayout) findViewById(R.id.status_layout);

		if (status_layout != null) {
			status_layout.setVisibility(View.GONE);
		}
	}

	private void showStatusProgress() {
		LinearLayout status_layout = (LinearLayout) findViewById(R.id.status_layout);

		if (status_layout != null) {
			status_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Turns the screen into a receipt for the given transaction status. SUCCESS also starts the
	 * success screen with the transaction, form and reservation ids and finishes this activity,
	 * though the views below are still updated. Any status other than SUCCESS or CANCELED gets the
	 * waiting icon.
	 */
	private void showCheck(int transaction_success, Integer transaction_id, String payment_details) {

		if (PaymentForm.TRANSACTION_STATUS_SUCCESS == transaction_success) {
			Intent intent = new Intent(ReservationDetailsActivity.this, SuccessScreen.class);
			intent.putExtra("transactionId", transaction_id);
			intent.putExtra("id", paymentFormId);
			intent.putExtra("reservationId", reservationId);

			startActivity(intent);
			finish();
		}

		ImageView check_top = (ImageView) findViewById(R.id.check_top);
		if (check_top != null) {
			check_top.setVisibility(View.VISIBLE);
		}

		ImageView check_bottom = (ImageView) findViewById(R.id.check_bottom);
		if (check_bottom != null) {
			check_bottom.setVisibility(View.VISIBLE);
		}

		LinearLayout details_layout = (LinearLayout) findViewById(R.id.details_layout);
		if (details_layout != null) {
			details_layout.setBackgroundResource(R.drawable.check_middle);
		}

		LinearLayout status_details_layout = (LinearLayout) findViewById(R.id.status_details_layout);
		if (status_details_layout != null) {
			status_details_layout.setVisibility(View.VISIBLE);
			status_details_layout.setBackgroundResource(R.drawable.check_middle);
		}

		LinearLayout child_placeholder = (LinearLayout) findViewById(R.id.child_placeholder);
		if (child_placeholder != null) {
			child_placeholder.setVisibility(View.VISIBLE);
		}

		ImageView status_icon = (ImageView) findViewById(R.id.status_icon);
		if (status_icon != null) {
			Integer status_icon_resource = null;

			if (PaymentForm.TRANSACTION_STATUS_SUCCESS == transaction_success) {
				if (transaction_id != null) {
					TextView tv_transaction_id = (TextView) findViewById(R.id.transaction_id);
					if (tv_transaction_id != null) {
						// The payment number line is filled in only on success and when an id is
						// given.
						tv_transaction_id.setText("№ платежа: " + transaction_id);
					}
				}
				status_icon_resource = R.drawable.ico_status_ok_big;
			} else if (PaymentForm.TRANSACTION_STATUS_CANCELED == transaction_success) {
				status_icon_resource = R.drawable.ico_status_fail_big;
			} else {
				status_icon_resource = R.drawable.ico_status_wait_big;
			}

			status_icon.setImageResource(status_icon_resource);
		}

		TextView tv_status_text = (TextView) findViewById(R.id.status_text);
		if (tv_status_text != null) {
			// Canceled status text gets its own color; every other status is drawn black.
			tv_status_text.setTextColor(PaymentForm.TRANSACTION_STATUS_CANCELED == transaction_success ? Color.parseColor("#a21010") : Color.parseColor("#000000"));
		}
	}

	private void setStatusText(String status_short, String status_long) {
		TextView textview = (TextView) findViewById(R.id.status_text);

		if (textview != null) {
			textview.setText(status_short);
		}

	}

	private void setStatusText(PaymentForm pf) {
		try {
			// A null form or null transaction status falls back to code 4 for the text lookup;
			// failures from the lookup are logged and leave the text unchanged.
			String textStatus = PaymentService.getStringPaymentStatus(pf != null && pf.getTransactionStatus() != null ? pf.getTransactionStatus() : 4);
			setStatusText(textStatus, pf != null ? pf.getStatusText() : "");
		} catch (Exception e) {
			Log.v("payments", "Exception (PaymentHistoryDetailedActivity - setStatusText): " + e.getMessage());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStart starts polling again when the screen comes back.
		if (paymentTask != null) {
			// cancel(true) interrupts the worker, so a sleeping task gets InterruptedException
			// with isCancelled() true and leaves the payment untouched.
			paymentTask.cancel(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Returns the first reservation whose reservationId column matches, or null when none does;
	 * query errors are logged and also yield null rather than propagating.
	 */
	public static Reservation getReservationById(Dao<Reservation, Integer> reservationDao, int reservation_id) throws SQLException {
		List<Reservation> reservations = null;

		try {
			QueryBuilder<Reservation, Integer> builder = reservationDao.queryBuilder();
			builder.where().eq("reservationId", reservation_id);
			reservations = reservationDao.query(builder.prepare());

		} catch (Exception e) {
			Log.v("Cinema", "Canot get reservation" + e.toString());
		}

		return (reservations != null && reservations.size() > 0) ? reservations.get(0) : null;
	}

	/**
	 * Same lookup keyed by the transactionId column; if several rows match, the first one returned
	 * by the query wins.
	 */
	public static Reservation getReservationByTransactionId(Dao<Reservation, Integer> reservationDao, int transaction_id) throws SQLException {
		List<Reservation> reservations = null;

		try {
			QueryBuilder<Reservation, Integer> builder = reservationDao.queryBuilder();
			builder.where().eq("transactionId", transaction_id);
			reservations = reservationDao.query(builder.prepare());

		} catch (Exception e) {
			Log.v("Cinema", "Canot get reservation" + e.toString());
		}

		return (reservations != null && reservations.size() > 0) ? reservations.get(0) : null;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent = new Intent(ReservationDetailsActivity.this, TabbedActivity.class);
		// The menu item id (a Types value, from onCreateOptionsMenu) is passed on as
		// child_activity.
		intent.putExtra("child_activity", item.getItemId());
		startActivity(intent);
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids double as ordering values; the first two come from Menu.FIRST, the last two
		// from Types.
		menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, getResources().getString(R.string.title_movies)).setIcon(R.drawable.menu_selected_movies);
		menu.add(Menu.NONE, Menu.FIRST + 1, Menu.FIRST + 1, getResources().getString(R.string.title_cinemas)).setIcon(R.drawable.menu_selected_cinema);
		menu.add(Menu.NONE, Types.PROFILE, Types.PROFILE, getResources().getString(R.string.title_profile)).setIcon(R.drawable.menu_selected_tickets);
		menu.add(Menu.NONE, Types.HELP, Types.HELP, getResources().getString(R.string.title_help)).setIcon(R.drawable.menu_selected_help);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Used as the phone task's loop test: true only for an IN_PROGRESS or IN_QUEUE internal
	 * status; a null form returns false and stops polling.
	 */
	private boolean statusInProgress(PaymentForm paymentForm) throws SQLException {
		if (paymentForm != null) {
			return (paymentForm.getInternalStatus() == PaymentForm.IN_PROGRESS || PaymentForm.IN_QUEUE == paymentForm.getInternalStatus());
		}
		return false;
	}

	/**
	 * A missing form or status is reported as CANCELED, e.g. a form whose status is still null is
	 * shown with the failure icon.
	 */
	public static int getStatusCode(PaymentForm paymentForm) {
		return paymentForm != null && paymentForm.getTransactionStatus() != null ? paymentForm.getTransactionStatus() : PaymentForm.TRANSACTION_STATUS_CANCELED;
	}

	/**
	 * Stops card polling: true for a CANCELED internal status, for WAIT while IN_QUEUE, or for a
	 * SUCCESS or CANCELED transaction status. Since && binds tighter than ||, WAIT with any other
	 * internal status keeps polling.
	 */
	protected static boolean isTransactionWaitOrCompleted(PaymentForm pf) {
		return (PaymentForm.CANCELED == pf.getInternalStatus())
				|| (pf.getTransactionStatus() != null && (PaymentForm.TRANSACTION_STATUS_WAIT == pf.getTransactionStatus() && PaymentForm.IN_QUEUE == pf
				.getInternalStatus() || pf.getTransactionStatus() == PaymentForm.TRANSACTION_STATUS_SUCCESS || PaymentForm.TRANSACTION_STATUS_CANCELED == pf.getTransactionStatus()));
	}

	@Override
	protected ReservationDatabaseHelper getHelperInternal(Context context) {
		// The context argument is ignored and the application context is always used, so the
		// database helper is not tied to this activity instance.
		return super.getHelperInternal(getApplicationContext());
	}
}

/*
 * Submits stored payment forms for cinema reservations to a remote transactions endpoint, follows
 * each transaction until it settles, and reports the result back to the reservation endpoint. Each
 * start command reads connection data from the intent and launches one PaymentDataBaseTask thread.
 * That task turns forms into JSON with getPaymentData and posts each one with sendPaymentRequest.
 * It then polls isTransactionCompleted, falling back to checkReservationStatus, every TIMER_DELAY
 * ms, writing statuses into the payment form and reservation tables. Once a transaction id is
 * stored, paymentProcess ends with sendNotificationRequest, and the shared runningTasks counter
 * decides when the service stops.
 */
package com.cinema;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cinema.db.Reservation;
import com.cinema.db.ReservationDatabaseHelper;
import com.cinema.http.PUTRequest;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.utils.Debuggable;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.forms.db.PaymentForm;
import ru.privevik.pay.forms.db.UserInput;
import ru.privevik.pay.services.PaymentFatalException;

public class CinemaService extends
		OrmLiteBaseService<ReservationDatabaseHelper> {

	/**
	 * Maps a transaction status code to a Russian status text: one text each for waiting,
	 * cancelled and success, and a generic in-progress text for any other value, unknown codes
	 * included.
	 */
	public static String getStringPaymentStatus(int status) {
		String ret = "";

		switch (status) {
		case PaymentForm.TRANSACTION_STATUS_WAIT:
			ret = "Подтверждение оплаты";
			break;
		case PaymentForm.TRANSACTION_STATUS_CANCELED:
			ret = "Ошибка платежа, либо платеж отменен";
			break;
		case PaymentForm.TRANSACTION_STATUS_SUCCESS:
			ret = "Исполнен";
			break;
		default:
			ret = "Исполнение платежа";
		}

		return ret;
	}

	/**
	 * Marks the form with the given id as cancelled in both internalStatus and transactionStatus,
	 * whatever its current internalStatus is. It queries first and updates per row, so an id with
	 * no row changes nothing. SQL errors are only logged, so callers cannot tell whether the
	 * update happened.
	 */
	public static void cleanupPayment(
			Dao<PaymentForm, Integer> paymentFormDAO4Cleanup, int paymentFormId) {
		try {
			List<PaymentForm> cleanupPayments = paymentFormDAO4Cleanup.query(paymentFormDAO4Cleanup
					.queryBuilder().where().eq("id", paymentFormId).prepare());
			for (PaymentForm pf : cleanupPayments) {
				// set cleanup status
				UpdateBuilder<PaymentForm, Integer> updateBuilderCleanup = paymentFormDAO4Cleanup
						.updateBuilder();
				updateBuilderCleanup.updateColumnValue("internalStatus", PaymentForm.CANCELED);
				updateBuilderCleanup.updateColumnValue("transactionStatus", PaymentForm.TRANSACTION_STATUS_CANCELED);
				updateBuilderCleanup.where().eq("id", pf.getId());
				paymentFormDAO4Cleanup
						.update(updateBuilderCleanup.prepare());
			}
		} catch (SQLException e) {
			if (Debuggable.is())
				Log.v("payments",
						"Exception (PaymentDataBaseTask - cleanupPayment): "
								+ e.getMessage());
		}
	}

	/**
	 * Looks up a form by transactionId when that is non-zero, otherwise by primary key, and
	 * returns the first match or null. Every exception, SQL ones included, is caught and logged
	 * here, so a database failure also yields null rather than the declared SQLException. Example:
	 * (dao, 5, 0) searches id 5; (dao, 5, 42) ignores 5 and searches transactionId 42.
	 */
	public static PaymentForm getPaymentForm(
			Dao<PaymentForm, Integer> paymentFormDAO, int id, int transactionId)
			throws SQLException {
		PaymentForm pf = null;

		try {
			QueryBuilder<PaymentForm, Integer> pfQB = paymentFormDAO
					.queryBuilder();
			List<PaymentForm> paymentForms = null;
			if (transactionId != 0) {
				paymentForms = paymentFormDAO.query(pfQB.where()
						.eq("transactionId", transactionId).prepare());
			} else {
				paymentForms = paymentFormDAO.query(pfQB.where()
						.eq("id", id).prepare());
			}
			if (paymentForms != null && !paymentForms.isEmpty())
				pf = paymentForms.get(0);

		} catch (Exception e) {
			if (Debuggable.is())
				Log.v("payments",
						"PaymentService::getPaymentForm(): " + e.toString());
		}

		return pf;
	}

	/**
	 * Primary-key lookup: passing 0 as transactionId makes the id branch run.
	 */
	public static PaymentForm getPaymentForm(
			Dao<PaymentForm, Integer> paymentFormDAO, int id)
			throws SQLException {
		return (getPaymentForm(paymentFormDAO, id, 0));
	}

	/**
	 * Reports a form's outcome to the reservation endpoint with an HTTP PUT and mirrors it in the
	 * local reservation row. Nothing is sent when the form is missing, no reservation matches, or
	 * a card payment is still waiting. The paymentStatus sent is paid on transaction success,
	 * cancelled when the status is null or cancelled, and unpaid otherwise; only the first two
	 * also update the reservation row. All failures end in a log line.
	 */
	public static void sendNotificationRequest(Integer paymentFormId,
			Dao<PaymentForm, Integer> paymentFormDAO, Dao<Reservation, Integer> reservedDAO,
			final ApplicationContext applicationContext) {
		try {
			PaymentForm storedPf = paymentFormDAO.queryForId(paymentFormId);
			if (storedPf == null) {
				if (Debuggable.is())
					Log.v("CinemaService", "PaymentForm is null");
			} else {
				// Reservations are matched by the form's transaction id or by the form's own id,
				// because a reservation's transactionId is set only once a transaction id has been
				// stored; the first match is the one reported.
				QueryBuilder<Reservation, Integer> reservationQB = reservedDAO.queryBuilder();
				List<Reservation> storedRes = reservedDAO.query(reservationQB
						.where()
						.eq("transactionId", storedPf.getTransactionId()).or()
						.eq("paymentFormId", storedPf.getId()).prepare());
				if (storedRes == null || storedRes.size() == 0) {
					if (Debuggable.is())
						Log.v("CinemaService", "Cannot find reservation info");
				} else if (PaymentForm.PAYMENT_TYPE_CARD == storedPf
						.getPaymentType()
						&& PaymentForm.TRANSACTION_STATUS_WAIT == storedPf
								.getTransactionStatus()) {
					if (Debuggable.is())
						Log.v("CinemaService", "Wait for payment by card");
				} else {
					final Reservation reservation = storedRes.get(0);

					JSONObject reserve_req = new JSONObject();
					// Default for any remaining status, e.g. a non-card WAIT: it is sent as unpaid
					// with no local update.
					String pstatus = RESERVATION_UNPAID;
					if (storedPf.getTransactionStatus() != null
							&& storedPf.getTransactionStatus() == PaymentForm.TRANSACTION_STATUS_SUCCESS) {
						pstatus = RESERVATION_PAID;

						// Success writes the paymentStatus column, while cancellation below writes
						// reservationStatus, so the two outcomes land in different columns.
						UpdateBuilder<Reservation, Integer> updateBuilder = reservedDAO.updateBuilder();
						updateBuilder.updateColumnValue("paymentStatus",
								pstatus);
						updateBuilder.where().eq("id", reservation.getId());
						reservedDAO.update(updateBuilder.prepare());
					} else if (storedPf.getTransactionStatus() == null
							|| PaymentForm.TRANSACTION_STATUS_CANCELED == storedPf
									.getTransactionStatus()) {
						pstatus = RESERVATION_CANCELLED;

						UpdateBuilder<Reservation, Integer> updateBuilder = reservedDAO.updateBuilder();
						updateBuilder.updateColumnValue("reservationStatus",
								pstatus);
						updateBuilder.where().eq("id", reservation.getId());
						reservedDAO.update(updateBuilder.prepare());
					}
					reserve_req.put("paymentStatus", pstatus);
					// The stored total price wins; the plain price is the fallback when the total
					// is null.
					reserve_req.put(
							"price",
							storedPf.getPriceTotal() != null ? storedPf
									.getPriceTotal() : storedPf.getPrice());
					reserve_req.put("transactionId",
							storedPf.getTransactionId());

					// The handler ignores the reply, so a failed PUT is neither retried nor
					// recorded. URL, cookie domain and auth header come from string resources
					// here, not from the intent fields.
					PUTRequest request = new PUTRequest(
							new PUTRequest.Handler() {

								public void requestFinished(String output,
										int responce_code, String error) {
								}

							},
							applicationContext
							.getContext().getResources()
							.getString(R.string.cinema_service_url),
							applicationContext
							.getContext().getResources()
							.getString(R.string.cinema_cookie_domain),
							applicationContext
							.getContext().getResources()
							.getString(R.string.cinema_auth_header_data),
							applicationContext);
					request.setData(reserve_req.toString());
					// Target is the reservation path plus a slash and the reservation id; a null
					// reservation id throws here and the outer catch only logs it.
					request.execute("reservation", "/"
							+ reservation.getReservationId().toString());
				}
			}

		} catch (Exception e1) {
			if (Debuggable.is())
				Log.v("CinemaService", "Cannot post notification request");
		}
	}

	/**
	 * Worker run on its own thread per start command: it loads the forms to submit, processes them
	 * one after another, and decrements runningTasks at the end whatever happens. claimedFormIDs
	 * collects the forms it moved to IN_QUEUE so failure cleanup touches only those.
	 */
	class PaymentDataBaseTask extends OrmLiteBaseActivity<ReservationDatabaseHelper>
			implements Runnable {

		/**
		 * 0 means no single form was requested; getPaymentData then takes every IN_PROGRESS form.
		 */
		private int paymentFormID = 0;
		// Forms this task set to processing; only these are cleaned up when it fails.
		private List<Integer> claimedFormIDs = new ArrayList<Integer>();
		private ApplicationContext applicationContext;
		/**
		 * Key in a WAIT reply whose value is stored as the form's paymentServer.
		 */
		private static final String PAYMENT_SERVER = "extra";
		private static final String STATUS_FIELD = "status";
		private static final String STATUS_TEXT_FIELD = "statusText";
		private static final String PAYMENT_FORM_ID = "paymentFormId";
		/**
		 * Reply status that, together with an unreadable transaction id, marks the submission as
		 * rejected; the form is then cancelled with no polling and no notification.
		 */
		private static final int INVALID_FORM_PAYMENT_STATUS = 1;

		public PaymentDataBaseTask(
				ApplicationContext applicationContext,
				int paymentFormID) {
			this.applicationContext = applicationContext;
			this.paymentFormID = paymentFormID;
		}

		/**
		 * Any Throwable from loading or processing, unchecked ones and a JSONException raised
		 * while reading a reply's status included, ends the loop, so later forms in the list are
		 * not submitted in this run.
		 */
		public void run() {

			try {
				List<JSONObject> paymentJSONList = getPaymentData(paymentFormID);
				if (paymentJSONList != null && paymentJSONList.size() > 0) {
					// Forms are handled in sequence; each may poll for about 30 minutes before the
					// next one is posted.
					for (JSONObject paymentJSON : paymentJSONList) {
						paymentProcess(paymentJSON);
					}
				}

			} catch (Throwable e) {
				if (Debuggable.is())
					Log.v("payments",
							"Exception (PaymentDataBaseTask): " + e.getMessage());
				// This marks the forms of this task that still have internalStatus 0 or 1 as
				// cleaned up; forms that other tasks process are left alone.
				cleanupPayments();
			} finally {
				// The service is stopped, whether processing succeeded or failed, once no other
				// task is still running.
				if (runningTasks.decrementAndGet() == 0)
					stopSelf();
			}
		}

		/**
		 * Submits one form's JSON and drives it to a final state. A PaymentFatalException or an
		 * empty reply cancels the form and returns. A reply with status
		 * INVALID_FORM_PAYMENT_STATUS and no usable id does the same. Any other reply stores the
		 * transaction id and polls, then ends with a notification whatever the poll produced.
		 */
		private void paymentProcess(JSONObject paymentJSON)
				throws JSONException {
			JSONObject responseObject = null;
			// The form id travels inside the JSON only to reach this method; removing it keeps it
			// out of the POST body.
			Integer paymentFormId = (Integer) paymentJSON
					.get(PAYMENT_FORM_ID);
			paymentJSON.remove(PAYMENT_FORM_ID);

			// -1 marks that no id could be read; the remote id arrives as a JSON string and is
			// parsed to int.
			int transactionId = -1;
			try {
				responseObject = sendPaymentRequest(paymentJSON);
				transactionId = Integer.parseInt((String) responseObject.get("id"));
			} catch (PaymentFatalException e) {
				if (Debuggable.is())
					Log.v("payments",
							"Exception in method sendPaymentRequest: "
									+ e.getMessage());

				try {
					Dao<PaymentForm, Integer> paymentDAO = getHelperInternal(applicationContext.getContext())
							.getPaymentFormDAO();
					CinemaService.cleanupPayment(paymentDAO,
							paymentFormId);
				} catch (SQLException e2) {
					if (Debuggable.is())
						Log.v("payments",
								"Exception (PaymentDataBaseTask): "
										+ e.getMessage());
				}

				return;
			} catch (Exception e) {
				// Other failures, such as a missing or non-string id, leave transactionId at -1
				// and fall through to the checks below with whatever reply was received.
				if (Debuggable.is())
					Log.v("payments",
							"Exception (PaymentDataBaseTask): "
									+ e.getMessage());
			}

			// The status field is read only when no id was parsed; if it is then missing or not an
			// Integer, get or the cast throws out of this method to run, which cancels the task's
			// queued forms.
			if (responseObject == null
					|| (transactionId < 0 && INVALID_FORM_PAYMENT_STATUS == (Integer) responseObject
							.get(STATUS_FIELD))) {
				try {
					Dao<PaymentForm, Integer> paymentDAO = getHelperInternal(applicationContext.getContext())
							.getPaymentFormDAO();
					// set cleanup status
					cleanupPayment(paymentDAO,
							paymentFormId);
				} catch (SQLException e2) {
					if (Debuggable.is())
						Log.v("payments",
								"Exception (PaymentDataBaseTask): "
										+ e2.getMessage());
				}
			} else {
				// From here on the notification in finally is attempted even when storing the id
				// or polling fails.
				Dao<PaymentForm, Integer> paymentDAO = null;
				try {
					paymentDAO = getHelperInternal(applicationContext.getContext())
							.getPaymentFormDAO();
					// The id is parsed again; a reply that reached this branch without a numeric
					// string id throws here and the form is cancelled.
					transactionId = Integer.parseInt((String) responseObject.get("id"));
					// store transaction id
					PaymentForm pf = paymentDAO
							.queryForId(paymentFormId);
					UpdateBuilder<PaymentForm, Integer> updateBuilder = paymentDAO.updateBuilder();
					// The transaction id is copied to the form and to every reservation linked by
					// paymentFormId, so sendNotificationRequest can find them by either key.
					updateBuilder.updateColumnValue("transactionId", transactionId);
					updateBuilder.where().eq("id", pf.getId());
					paymentDAO.update(updateBuilder.prepare());
					
					Dao<Reservation, Integer> reservedDAO = getHelperInternal(applicationContext.getContext())
							.getReservationDAO();
					UpdateBuilder<Reservation, Integer> reservationUpdateBuilder = reservedDAO.updateBuilder();
					reservationUpdateBuilder.updateColumnValue("transactionId", transactionId);
					reservationUpdateBuilder.where().eq("paymentFormId", pf.getId());
					reservedDAO.update(reservationUpdateBuilder.prepare());
					
					// poll until the transaction is completed
					int timerCounter = 0;
					// Polls, then sleeps TIMER_DELAY ms. With the defaults timerCounter passes
					// MAXIMUM_ATTEMPTS after the 301st sleep, i.e. 301 × 6000 ms ≈ 30 minutes plus
					// request time. The timeout is rethrown as a plain Exception so the catch
					// below cancels the form.
					while (true) {
						if (isTransactionCompleted(pf, paymentDAO,
								transactionId, applicationContext.getHttpClient()))
							break;
						try {
							Thread.sleep(TIMER_DELAY);
							timerCounter++;
							if (timerCounter > MAXIMUM_ATTEMPTS)
								throw new InterruptedException();
						} catch (InterruptedException e) {
							if (Debuggable.is())
								Log.v("payments",
										"Exception (PaymentDataBaseTask): "
												+ e.getMessage());
							throw new Exception(" Payment Exception: "
									+ e.getMessage());
						}
					}
				} catch (Exception e1) {
					// Failures in storing the id, polling or the timeout all land here and cancel
					// the form; cleanupPayment logs its own SQL errors.
					if (Debuggable.is())
						Log.v("payments",
								"Exception (PaymentDataBaseTask - isTransactionCompleted): "
										+ e1.getMessage());
					// set cleanup status
					cleanupPayment(paymentDAO,
							paymentFormId);
				} finally {
					// paymentDAO stays null only when the helper could not supply it; the
					// notification is still tried and its failure is logged inside
					// sendNotificationRequest.
					if (paymentDAO == null && Debuggable.is())
						Log.v("CinemaService", "PaymentDAO is null");

					try {
						CinemaService.sendNotificationRequest(paymentFormId,
								paymentDAO,
								getHelperInternal(applicationContext.getContext())
										.getReservationDAO(),
								applicationContext);
					} catch (SQLException e) {
						if (Debuggable.is())
							Log.v("payments",
									"Exception (Cannot post notification): "
											+ e.getMessage());
					}
				}
			}
		}

		/**
		 * Cancels, in internalStatus and transactionStatus, the forms that are IN_PROGRESS or
		 * IN_QUEUE and belong to this task. The status query spans all tasks, and the id filter
		 * narrows it. Example: with paymentFormID 7 and claimed ids [7, 9], an IN_QUEUE form 9 is
		 * cancelled while an IN_PROGRESS form 12 from another task is skipped.
		 */
		private void cleanupPayments() {
			try {
				Dao<PaymentForm, Integer> paymentDAO = getHelperInternal(applicationContext.getContext())
						.getPaymentFormDAO();
				List<PaymentForm> cleanupPayments = paymentDAO.query(paymentDAO
						.queryBuilder()
						.where()
						.eq("internalStatus",
								PaymentForm.IN_PROGRESS).or()
						.eq("internalStatus",
								PaymentForm.IN_QUEUE)
						.prepare());
				for (PaymentForm pf : cleanupPayments) {
					if (pf.getId() != paymentFormID && !claimedFormIDs.contains(pf.getId()))
						continue;
					UpdateBuilder<PaymentForm, Integer> updateBuilder = paymentDAO.updateBuilder();
					updateBuilder.updateColumnValue("internalStatus",
							PaymentForm.CANCELED);
					updateBuilder.updateColumnValue("transactionStatus",
							PaymentForm.TRANSACTION_STATUS_CANCELED);
					updateBuilder.where().eq("id", pf.getId());
					paymentDAO.update(updateBuilder.prepare());
				}
			} catch (SQLException e) {
				if (Debuggable.is())
					Log.v("payments",
							"Exception (PaymentDataBaseTask - cleanupPayments): "
									+ e.getMessage());
			}
		}

		/**
		 * Polls one transaction and records a final or card-waiting state. A 200 reply whose
		 * status is SUCCESS or CANCELED sets internalStatus SUCCESS for both, stores the reply
		 * status, text and prices, and returns true. For a card form, a WAIT reply stores the
		 * reply's extra value as paymentServer and also returns true, ending the poll. Any other
		 * reply, a non-200 code or an error falls back to checkReservationStatus.
		 */
		private boolean isTransactionCompleted(PaymentForm paymentForm,
				Dao<PaymentForm, Integer> paymentDAO, int transactionId,
				HttpClient httpClient) {
			HttpGet httpget = null;
			boolean isCompleted = false;

			// serviceUrl from the intent is joined with no separator, so it needs a trailing
			// slash; transaction id 42 yields serviceUrl + transactions/42.
			httpget = new HttpGet(serviceUrl + TRANSACTIONS_URL + "/"
					+ transactionId);
			int respCode = 0;
			String result = null;
			JSONObject responseObject = null;
			InputStream is = null;
			try {
				// Authorization is sent only when the value has non-blank text; session cookies
				// for cookieDomain go on every call.
				if (authHeaderData != null && authHeaderData.trim().length() > 0)
					httpget.setHeader("Authorization", authHeaderData);
				httpget.addHeader("Cookie", CookieManager.getInstance()
						.getCookie(cookieDomain));

				HttpResponse response = httpClient.execute(httpget);
				respCode = response.getStatusLine().getStatusCode();

				HttpEntity entity = response.getEntity();
				if (respCode == 200 && entity != null) {
					// Cookies are synced only on a 200 reply with a body.
					CookieSyncManager.getInstance().sync();

					is = entity.getContent();
					result = ApplicationContext.streamToString(is);
					if (Debuggable.is())
						Log.v("payments", result);

					responseObject = new JSONObject(result);
				}
			} catch (Exception e) {
				if (Debuggable.is())
					Log.v("payments",
							"Exception (PaymentDataBaseTask - isTransactionCompleted): "
									+ e.getMessage()
									+ " result: "
									+ result
									+ " respCode: " + respCode);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						if (Debuggable.is())
							Log.v("payments",
									"PaymentDataBaseTask - isTransactionCompleted: cannot close stream");
					}
				}

				try {
					// Runs after the stream is closed; with no parsed reply it only logs, leaving
					// isCompleted false.
					if (responseObject == null) {
						if (Debuggable.is())
							Log.v("payments",
									"(PaymentDataBaseTask - isTransactionCompleted): responseObject is NULL"
											+ " result: "
											+ result
											+ " respCode: " + respCode);
					} else {
						PaymentForm storedPf = paymentDAO.queryForId(paymentForm
								.getId());

						// The reply status must be an Integer; otherwise the cast throws, is
						// logged, and the reservation check runs instead.
						int paymentStatus = (Integer) responseObject.get("status");
						if (PaymentForm.TRANSACTION_STATUS_SUCCESS == paymentStatus
								|| PaymentForm.TRANSACTION_STATUS_CANCELED == paymentStatus) {
							// set success or error status
							UpdateBuilder<PaymentForm, Integer> updateBuilderStatus = paymentDAO.updateBuilder();
							updateBuilderStatus.updateColumnValue("internalStatus",
									PaymentForm.SUCCESS);
							updateBuilderStatus.updateColumnValue("transactionStatus",
									paymentStatus);
							updateBuilderStatus.where().eq("id", storedPf.getId());
							paymentDAO.update(updateBuilderStatus.prepare());

							// set transaction details (status text,
							// price etc)
							UpdateBuilder<PaymentForm, Integer> updateBuilderMsg = paymentDAO.updateBuilder();
							// A final reply without a status text keeps the stored one.
							updateBuilderMsg.updateColumnValue("statusText",
									responseObject.isNull("statusText") ? storedPf.getStatusText() : (String) responseObject
									.get("statusText"));
							updateBuilderMsg.updateColumnValue("price",
									(String) responseObject.get("price"));
							updateBuilderMsg.updateColumnValue("priceTotal",
									(String) responseObject.get("priceTotal"));
							updateBuilderMsg.where().eq("id", storedPf.getId());
							paymentDAO.update(updateBuilderMsg.prepare());

							isCompleted = true;
						} else if (PaymentForm.PAYMENT_TYPE_CARD == storedPf
								.getPaymentType()
								&& PaymentForm.TRANSACTION_STATUS_WAIT == paymentStatus) {
							// set payment server
							UpdateBuilder<PaymentForm, Integer> updateBuilderOntheSpot = paymentDAO.updateBuilder();
							// The card case is judged by the stored form's payment type. Returning
							// true here ends polling while the payment still waits, and
							// sendNotificationRequest then sends nothing for such a form.
							updateBuilderOntheSpot.updateColumnValue("paymentServer",
									responseObject.get(PAYMENT_SERVER));
							updateBuilderOntheSpot.updateColumnValue("transactionStatus",
									PaymentForm.TRANSACTION_STATUS_WAIT);
							updateBuilderOntheSpot.where().eq("id", storedPf.getId());
							paymentDAO.update(updateBuilderOntheSpot.prepare());

							isCompleted = true;
						}
					}
				} catch (Exception e) {
					if (Debuggable.is())
						Log.v("payments",
								"Exception (PaymentDataBaseTask): "
										+ e.getMessage());
				}
			}

			// A negative or failed poll still counts as completed if the reservation itself has
			// reached a final state.
			if (!isCompleted)
				isCompleted = checkReservationStatus(paymentForm, paymentDAO);

			return isCompleted;
		}

		/**
		 * Reads the reservation linked by paymentFormId and treats it as settled when its
		 * reservationStatus is cancelled or approved. It then writes internalStatus SUCCESS and
		 * the matching transaction status, CANCELED or SUCCESS, leaving text and prices untouched.
		 * Connection data comes from string resources; these locals hide the intent-derived
		 * fields. Returns false on any other status, a non-200 reply or an exception.
		 */
		private boolean checkReservationStatus(
				PaymentForm paymentForm,
				Dao<PaymentForm, Integer> paymentDAO) {

			String serviceUrl = applicationContext.getContext().getResources()
					.getString(R.string.cinema_service_url);
			String domain = applicationContext.getContext().getResources()
					.getString(R.string.cinema_cookie_domain);
			String authHeaderData = applicationContext.getContext()
					.getResources()
					.getString(R.string.cinema_auth_header_data);

			boolean isCompleted = false;
			int respCode = 0;
			String result = null;
			JSONObject responseObject = null;
			InputStream is = null;
			try {
				Dao<Reservation, Integer> reservedDAO = getHelperInternal(applicationContext.getContext())
						.getReservationDAO();
				// PAYMENT_FORM_ID doubles as the reservation column name here.
				List<Reservation> storedRes = reservedDAO.query(reservedDAO
						.queryBuilder()
						.where()
						.eq(PAYMENT_FORM_ID, paymentForm.getId()).prepare());
				if (storedRes == null || storedRes.size() == 0) {
					if (Debuggable.is())
						Log.v("CinemaService", "Cannot find reservation info");
				} else {
					final Reservation reservation = storedRes.get(0);
					// Example: reservation id 17 gives serviceUrl + reservation/17; serviceUrl
					// needs its own trailing slash.
					HttpGet httpget = new HttpGet(serviceUrl + "reservation"
							+ "/" + reservation.getReservationId());
					if (authHeaderData != null && authHeaderData.trim().length() > 0)
						httpget.setHeader("Authorization", authHeaderData);
					httpget.addHeader("Cookie", CookieManager.getInstance()
							.getCookie(domain));

					HttpResponse response = applicationContext.getHttpClient().execute(httpget);
					respCode = response.getStatusLine().getStatusCode();

					HttpEntity entity = response.getEntity();
					if (respCode == 200 && entity != null) {
						CookieSyncManager.getInstance().sync();

						is = entity.getContent();
						result = ApplicationContext.streamToString(is);

						if (Debuggable.is())
							Log.v("payments", result);

						responseObject = new JSONObject(result);

						// getString throws when reservationStatus is absent, which the catch turns
						// into false.
						String reservationStatus = responseObject
								.getString("reservationStatus");
						if (RESERVATION_CANCELLED.equals(reservationStatus)
								|| "approved".equals(reservationStatus)) {
							isCompleted = true;

							int paymentStatus = RESERVATION_CANCELLED
									.equals(reservationStatus) ? PaymentForm.TRANSACTION_STATUS_CANCELED
									: PaymentForm.TRANSACTION_STATUS_SUCCESS;

							// set success or error status
							UpdateBuilder<PaymentForm, Integer> updateBuilderStatus = paymentDAO.updateBuilder();
							updateBuilderStatus.updateColumnValue("internalStatus",
									PaymentForm.SUCCESS);
							updateBuilderStatus.updateColumnValue("transactionStatus",
									paymentStatus);
							updateBuilderStatus.where()
									.eq("id", paymentForm.getId());
							paymentDAO.update(updateBuilderStatus.prepare());
						}
					}
				}
			} catch (Exception e) {
				if (Debuggable.is())
					Log.v("payments",
							"Exception (PaymentDataBaseTask - checkReservationStatus): "
									+ e.getMessage()
									+ " result: "
									+ result
									+ " respCode: " + respCode);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						if (Debuggable.is())
							Log.v("payments",
									"PaymentDataBaseTask - checkReservationStatus: cannot close stream");
					}
				}
			}

			return isCompleted;
		}

		/**
		 * Posts one form's JSON as UTF-8 to serviceUrl + transactions and returns the parsed
		 * reply, or null when the body is missing or blank. The HTTP status code is not checked,
		 * so an error reply with a JSON body is returned like a success and judged by
		 * paymentProcess. Any exception, a non-JSON body included, becomes a PaymentFatalException
		 * after logging.
		 */
		private JSONObject sendPaymentRequest(JSONObject paymentJSON)
				throws PaymentFatalException {
			int respCode = 0;
			JSONObject responseObject = null;
			InputStream is = null;
			try {
				// Create the Post request and its headers
				HttpPost httppost = new HttpPost(serviceUrl + TRANSACTIONS_URL);
				if (authHeaderData != null && authHeaderData.trim().length() > 0)
					httppost.setHeader("Authorization", authHeaderData);
				httppost.setHeader("Content-Type", "application/json");
				httppost.addHeader("Cookie", CookieManager.getInstance()
						.getCookie(cookieDomain));

				ByteArrayEntity httpEntity = new ByteArrayEntity(
						paymentJSON.toString().getBytes("UTF8"));
				httppost.setEntity(httpEntity);

				if (Debuggable.is())
					Log.v("payments", "PaymentRequest: "
							+ paymentJSON.toString());

				// Execute HTTP Post Request
				HttpResponse response = applicationContext.getHttpClient().execute(
						httppost);
				respCode = response.getStatusLine().getStatusCode();

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					CookieSyncManager.getInstance().sync();

					is = entity.getContent();
					String result = ApplicationContext.streamToString(is);
					if (Debuggable.is())
						Log.v("payments", result);

					if (result != null && result.trim().length() > 0) {
						responseObject = new JSONObject(result);

						if (Debuggable.is())
							Log.v("payments", "PaymentRequest: "
									+ responseObject.get("status") + " - "
									+ responseObject.get("status_text"));
					}
				}
			} catch (Exception e) {
				// respCode stays 0 when the failure happens before a response arrives.
				String error_ = "Оплата не удалась " + respCode;
				if (Debuggable.is())
					Log.v("payments",
							"Exception (PaymentDataBaseTask): " + error_);
				if (Debuggable.is())
					Log.v("payments",
							"Exception (PaymentDataBaseTask): "
									+ e.getMessage());
				throw new PaymentFatalException(e.getMessage());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						if (Debuggable.is())
							Log.v("payments",
									"PaymentDataBaseTask: cannot close stream");
					}
				}
			}

			return responseObject;
		}

		/**
		 * Builds the POST body for each selected form and claims the form by setting
		 * internalStatus to IN_QUEUE. Forms without a linked reservation are skipped and left
		 * unchanged. Returns null when no form matches. Throws PaymentFatalException on any
		 * database or JSON failure, leaving the forms claimed so far for run's cleanup.
		 */
		private List<JSONObject> getPaymentData(int paymentFormID)
				throws PaymentFatalException {
			List<JSONObject> paymentJSONList = null;

			try {
				Dao<PaymentForm, Integer> paymentDAO = getHelperInternal(applicationContext.getContext())
						.getPaymentFormDAO();
				List<PaymentForm> paymentForms = null;
				if (paymentFormID != 0) {
					paymentForms = paymentDAO.query(paymentDAO.queryBuilder()
							.where().eq("id", paymentFormID).prepare());
				} else {
					paymentForms = paymentDAO
							.query(paymentDAO
									.queryBuilder()
									.where()
									.eq("internalStatus",
											PaymentForm.IN_PROGRESS)
									.prepare());
				}
				if (paymentForms != null && paymentForms.size() > 0) {
					paymentJSONList = new ArrayList<JSONObject>();

					try {
						for (PaymentForm pf : paymentForms) {

							// Only the first linked reservation supplies partner_id and order_id.
							Dao<Reservation, Integer> reservedDAO = getHelperInternal(applicationContext.getContext())
									.getReservationDAO();
							List<Reservation> storedRes = reservedDAO.query(reservedDAO
									.queryBuilder().where()
									.eq("paymentFormId", pf.getId()).prepare());
							if (storedRes == null || storedRes.size() == 0) {
								if (Debuggable.is())
									Log.v("CinemaService",
											"Cannot find reservation info");
							} else {
								// build json string
								JSONObject paymentJSON = new JSONObject();
								paymentJSON.put(SERVICE_ID, pf.getServiceId());
								paymentJSON.put(PARTNER_ID,
										storedRes.get(0).getPartnerId());
								paymentJSON.put(ORDER_ID,
										storedRes.get(0).getReservationId());

								// Shape for a mobile form: payment_method {payment_type: the type
								// as a string, attributes: [{attribute: phonenumber, value: the
								// phone}]}; for any other type the attributes array holds one
								// empty object.
								JSONObject methodJSONObject = new JSONObject();
								JSONArray attributesArray = new JSONArray();

								JSONObject attributeObject = new JSONObject();

								// paymentType is compared with an int constant, so a null type
								// throws on unboxing and the whole batch fails.
								Integer paymentType = pf.getPaymentType();
								if (paymentType == PaymentForm.PAYMENT_TYPE_MOBILE) {
									attributeObject.put(ATTRIBUTE,
											PHONE_NUMBER);
									attributeObject.put(VALUE,
											pf.getPhoneNumber());
								}
								attributesArray.put(attributeObject);

								methodJSONObject.put(PAYMENT_TYPE,
										paymentType.toString());
								methodJSONObject.put(ATTRIBUTES,
										attributesArray);
								paymentJSON.put(PAYMENT_METHOD,
										methodJSONObject);

								JSONArray fieldsJSONArray = new JSONArray();
								// User inputs become fields: [{field: key, value: value}, ...];
								// the iterator holds a database cursor, hence the close in
								// finally.
								if (pf.getUserInputs() != null) {
									CloseableIterator<UserInput> iterator = pf
											.getUserInputs().iterator();
									try {
										while (iterator.hasNext()) {
											UserInput ui = iterator.next();
											JSONObject jo = new JSONObject();
											jo.put(FIELD, ui.getFieldKey());
											jo.put(VALUE, ui.getValue());
											fieldsJSONArray.put(jo);
											if (ui.getPaymentSum() != null) {
												ui.getPaymentSum();
											}
										}
									} finally {
										try {
											iterator.close();
										} catch (SQLException e) {
											if (Debuggable.is())
												Log.v("payments",
														"Exception: "
																+ e.getMessage());
										}
									}
								}
								paymentJSON.put(FIELDS, fieldsJSONArray);

								// reload the stored payment form
								PaymentForm storedPf = paymentDAO
										.queryForId(pf.getId());
								// set processing status
								UpdateBuilder<PaymentForm, Integer> updateBuilder = paymentDAO.updateBuilder();
								updateBuilder.updateColumnValue("internalStatus",
										PaymentForm.IN_QUEUE);
								updateBuilder.where().eq("id", storedPf.getId());
								paymentDAO.update(updateBuilder.prepare());
								// Recording the id lets cleanupPayments cancel this form if the
								// run fails later, without touching forms of other tasks.
								claimedFormIDs.add(storedPf.getId());

								// Internal routing key; paymentProcess reads it and removes it
								// before the POST.
								paymentJSON.put(PAYMENT_FORM_ID, pf.getId());

								paymentJSONList.add(paymentJSON);
							}
						}
					} catch (Exception e) {
						if (Debuggable.is())
							Log.v("payments",
									"Exception (PaymentDataBaseTask - getPaymentData): "
											+ e.getMessage());
						throw new PaymentFatalException(e.getMessage());
					}
				}
			} catch (SQLException e) {
				if (Debuggable.is())
					Log.v("payments",
							"Exception (PaymentDataBaseTask - getPaymentData): "
									+ e.getMessage());
				throw new PaymentFatalException(e.getMessage());
			}

			return paymentJSONList;
		}
	}

	// data from the starting intent
	private String serviceUrl;
	/**
	 * serviceUrl, cookieDomain and authHeaderData are set from the intent on every start command,
	 * replacing earlier values. Running tasks read them when building transaction URLs and
	 * headers, while checkReservationStatus and sendNotificationRequest use string resources.
	 */
	private String cookieDomain;
	private String authHeaderData;
	// Worker threads still running; the service stops when the last one ends.
	private final AtomicInteger runningTasks = new AtomicInteger();

	// reservation payment statuses
	private static final String RESERVATION_CANCELLED = "cancelled";
	/**
	 * With RESERVATION_CANCELLED above, these are the paymentStatus values sent by
	 * sendNotificationRequest; cancelled is also compared with the server's reservationStatus.
	 */
	private static final String RESERVATION_UNPAID = "unpaid";
	public static final String RESERVATION_PAID = "paid";

	public static final String TRANSACTIONS_URL = "transactions";
	/**
	 * Public and not final, so other code can change the poll limit; the loop reads it on every
	 * pass.
	 */
	public static int MAXIMUM_ATTEMPTS = 300;
	/**
	 * Milliseconds slept between transaction polls.
	 */
	public static final int TIMER_DELAY = 6000;

	// payment request fields
	private static final String ORDER_ID = "order_id";
	/**
	 * JSON keys of the transaction POST body built in getPaymentData.
	 */
	private static final String PARTNER_ID = "partner_id";
	private static final String SERVICE_ID = "service_id";
	private static final String PAYMENT_METHOD = "payment_method";
	private static final String FIELDS = "fields";
	private static final String FIELD = "field";
	private static final String VALUE = "value";
	private static final String ATTRIBUTES = "attributes";
	private static final String PAYMENT_TYPE = "payment_type";
	private static final String ATTRIBUTE = "attribute";
	private static final String PHONE_NUMBER = "phonenumber";

	public CinemaService() {

	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Older platforms call onStart and newer ones onStartCommand; overriding both routes each
		// start to one handleCommand call.
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);

		// START_STICKY has the system recreate the service after its process is killed;
		// handleCommand then receives the null intent.
		return START_STICKY;
	}

	private void handleCommand(Intent intent) {
		// A sticky restart after the process was killed delivers no intent: nothing to send.
		if (intent == null) {
			stopSelf();
			return;
		}
		// An id extra of 0 or none means: process every IN_PROGRESS form.
		int paymentFormID = intent.getIntExtra("id", 0);

		this.serviceUrl = intent.getStringExtra("serviceUrl");
		this.cookieDomain = intent.getStringExtra("cookieDomain");
		this.authHeaderData = intent.getStringExtra("authHeaderData");

		ApplicationContext applicationContext = (ApplicationContext) getApplication();
		// Each start spawns its own task, so several tasks can run at once against the same
		// tables.
		Thread thr = new Thread(null, new PaymentDataBaseTask(applicationContext,
				paymentFormID), "PaymentCardDataBaseTask");
		// Incremented before start so the count already includes this thread when it finishes;
		// otherwise a quick task could decrement first and stop the service while others run.
		runningTasks.incrementAndGet();
		thr.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Started-only service: binding is not supported, so null is returned.
		return null;
	}
	
	@Override
	protected ReservationDatabaseHelper getHelperInternal(Context context) {
		// Ignores the passed context and hands the application context to ORMLite, so the helper
		// is tied to the application rather than to a caller's context.
		return super.getHelperInternal(getApplicationContext());
	}
}

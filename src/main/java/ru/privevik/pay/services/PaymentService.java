/*
 * Sends stored payment forms to a remote payment API and follows each transaction until it reaches
 * a final state. Each start command records the service URL, cookie domain and auth header in
 * shared fields, then starts a PaymentDataBaseTask on a new thread. The task reads forms through
 * ORMLite and marks them queued. It POSTs each form as JSON, stores the returned transaction id
 * and polls the transaction endpoint every TIMER_DELAY ms, copying price, details and status into
 * the form's row. Failures mark forms cancelled through the static cleanup helpers, and the
 * service stops itself when its last worker thread ends.
 */
package ru.privevik.pay.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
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

import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.forms.db.DatabaseHelper;
import ru.privevik.pay.forms.db.PaymentForm;
import ru.privevik.pay.forms.db.UserInput;

public class PaymentService extends Service {

	/**
	 * Set by every start command and read by every running task, so a later command changes the
	 * values an earlier task uses for its next request.
	 */
	private String authHeaderData;
	private String cookieDomain;
	/**
	 * TRANSACTIONS_URL is appended with no separator, so this value must supply any trailing slash
	 * itself.
	 */
	private String serviceUrl;
	// Worker threads still running; the service stops when the last one ends.
	private final AtomicInteger runningTasks = new AtomicInteger();
	/**
	 * Number of TIMER_DELAY sleeps a task allows while polling one transaction before it cancels
	 * the form.
	 */
	public static int MAXIMUM_ATTEMPTS = 3600;
	public static final int TIMER_DELAY = 2000;
	public static final String TRANSACTIONS_URL = "transactions";
	/**
	 * JSON keys of the request body that getPaymentData builds.
	 */
	private static final String PAYMENT_METHOD = "payment_method";
	private static final String PAYMENT_TYPE = "payment_type";
	private static final String ATTRIBUTES = "attributes";
	private static final String PHONE_NUMBER = "phonenumber";
	private static final String VALUE = "value";
	private static final String ATTRIBUTE = "attribute";
	private static final String SERVICE_ID = "service_id";
	private static final String FIELDS = "fields";
	private static final String FIELD = "field";

	/**
	 * Runs on its own thread and uses getHelperInternal() from the ORMLite base class to reach the
	 * PaymentForm DAO: it is made with new, so onCreate never runs and getHelper() has no helper.
	 */
	class PaymentDataBaseTask extends OrmLiteBaseActivity<DatabaseHelper> implements Runnable {

		/**
		 * 0 selects every form whose internalStatus is IN_PROGRESS; any other value selects just
		 * that form, whatever its status.
		 */
		private int paymentFormID = 0;
		// Forms this task set to in flight; only these are cancelled when it fails.
		private List<Integer> claimedFormIDs = new ArrayList<Integer>();
		private static final String PAYMENT_FORM_ID = "paymentFormId";
		/**
		 * Reply key whose value is stored in the paymentServer column for a card payment that is
		 * waiting.
		 */
		private static final String PAYMENT_SERVER = "extra";
		private static final String STATUS_FIELD = "status";
		private static final String STATUS_TEXT_FIELD = "statusText";
		/**
		 * A POST reply with this status and no usable id cancels the form.
		 */
		private static final int INVALID_FORM_PAYMENT_STATUS = 1;
		
		private ApplicationContext applicationContext;

		public PaymentDataBaseTask(ApplicationContext applicationContext, int paymentFormID) {
			super();
			this.applicationContext = applicationContext;
			this.paymentFormID = paymentFormID;
		}

		/**
		 * Forms are built and claimed first, then sent one after another, so a slow poll on one
		 * form delays every form after it.
		 */
		public void run() {
			try {
				List<JSONObject> paymentJSONList = getPaymentData(paymentFormID);
				if (paymentJSONList != null && paymentJSONList.size() >0) {
					for (JSONObject obj : paymentJSONList) {
						paymentProcess(obj);
					}
				}
			} catch (Throwable e) {
				if(Debuggable.is()) Log.v("payments", "Exception (PaymentDataBaseTask): " + e.getMessage());
				// Any error that escapes paymentProcess skips the remaining forms. This task's forms
				// with internalStatus 0 or 1 are then marked cancelled, including those not yet
				// sent; other tasks' forms are left alone.
				cleanupPayments();
			}
			finally {
				// stop service once no other task is still running
				if (runningTasks.decrementAndGet() == 0)
					stopSelf();
			}
		}
		
		
		/**
		 * Handles one form from sending to completion. Every path that fails to get a transaction
		 * id or a final status marks the form cancelled. A reply without "id" or "status" can
		 * throw JSONException out of this method, which ends run's loop.
		 */
		private void paymentProcess(JSONObject paymentJSON) throws JSONException {
			// get payment form id
			Integer paymentFormId = (Integer) paymentJSON.get(PAYMENT_FORM_ID);
			// The id is kept locally and removed so it is not sent to the server.
			paymentJSON.remove(PAYMENT_FORM_ID);
			
			// send payment request to server
			int paymentTransactionId = -1;
			JSONObject responseObject = null;
			try {
				responseObject = sendPaymentRequest(paymentJSON);
				// "id" is cast to String, so a numeric JSON id throws ClassCastException, which
				// the generic catch below absorbs, leaving paymentTransactionId at -1.
				paymentTransactionId = Integer.parseInt((String)responseObject.get("id"));
			}
			catch (PaymentFatalException e) {
				if(Debuggable.is()) Log.v("payments", "Exception in method sendPaymentRequest: " + e.getMessage());
				try {
					Dao<PaymentForm, Integer> paymentDao = getHelperInternal(applicationContext.getContext()).getPaymentFormDAO();
					String statusText = null;
					if (paymentTransactionId == -1 && responseObject != null &&
								!responseObject.isNull(STATUS_TEXT_FIELD)) {
						// the response status text is not used here
					}
					// statusText is still null here, so the form is cancelled and its stored
					// status text is kept.
					cleanupPayment(paymentDao, paymentFormId, statusText);
				}
				catch (SQLException e1) {
					if(Debuggable.is()) Log.v("payments", "Exception (PaymentDataBaseTask): " + e.getMessage());
				}
				return;
			}
			catch (Exception e) {
				if(Debuggable.is()) Log.v("payments", "Exception (PaymentDataBaseTask): " + e.getMessage());
				// continue
			}

						
			// The status is read only when no id was parsed. Example: a reply {"status":1} cancels
			// the form; {"status":0} moves on to the try below, where parsing the id throws and
			// the form is cancelled there.
			if (responseObject == null || (paymentTransactionId < 0 && INVALID_FORM_PAYMENT_STATUS == (Integer) responseObject.get(STATUS_FIELD))) {
				try {
					Dao<PaymentForm, Integer> paymentDao = getHelperInternal(applicationContext.getContext()).getPaymentFormDAO();
					cleanupPayment(paymentDao, paymentFormId);
				}
				catch (SQLException e) {
					if(Debuggable.is()) Log.v("payments", "Exception (PaymentDataBaseTask): " + e.getMessage());
				}
				return;
			}
			
			try {
				Dao<PaymentForm, Integer> paymentDao = getHelperInternal(applicationContext.getContext()).getPaymentFormDAO();
				// Parsed again so that a reply that reached this point without a valid id throws
				// into the catch below and is cancelled.
				paymentTransactionId = Integer.parseInt((String) responseObject.get("id"));
				// A missing row gives null, and the next lines then throw into the cancelling
				// catch.
				PaymentForm pf = paymentDao.queryForId(paymentFormId);
				UpdateBuilder<PaymentForm, Integer> pFormUpdateTransId = paymentDao.updateBuilder();
				pFormUpdateTransId.updateColumnValue("transactionId", paymentTransactionId);
				pFormUpdateTransId.where().eq("id", pf.getId());
				paymentDao.update(pFormUpdateTransId.prepare());
				
				int i = 0;
				// One poll happens before any sleep, then one after each sleep. The loop ends when
				// a poll returns true or the attempt limit is passed.
				while (!isTransactionCompleted(pf, paymentDao, paymentTransactionId, applicationContext.getHttpClient())) {
					try {
						Thread.sleep(TIMER_DELAY);
						i++;
						// With MAXIMUM_ATTEMPTS 3600 the limit trips after the 3601st sleep. That
						// is 3601 polls over about 7200 seconds, not counting request time.
						if (i> MAXIMUM_ATTEMPTS) 
							throw new InterruptedException();
					}
					catch (InterruptedException e) {
						if(Debuggable.is()) Log.v("payments", "Exception (PaymentDataBaseTask): " + e.getMessage());
						// Rethrown as a plain Exception so the catch below cancels this form
						// instead of leaving it in flight.
						throw new  Exception(" Payment Exception: " + e.getMessage());
					}
				}
			}
			catch (Exception e) {
				if(Debuggable.is()) Log.v("payments", "Exception (PaymentDataBaseTask - isTransactionCompleted): " + e.getMessage());
				// set status of payment to cancelled
				try {
					Dao<PaymentForm, Integer> paymentDao = getHelperInternal(applicationContext.getContext()).getPaymentFormDAO();
					cleanupPayment(paymentDao, paymentFormId);
				}
				catch (SQLException err) {
					if(Debuggable.is()) Log.v("payments", "Exception (PaymentDataBaseTask): " + e.getMessage());
				}
			}
		}
		
		
		/**
		 * Marks this task's pending (0) or in-flight (1) forms as cancelled: internalStatus 4 and
		 * transactionStatus -1, the same values cleanupPayment writes.
		 */
		private void cleanupPayments() {
			// set status of payments to cancelled
			try {
				Dao<PaymentForm, Integer> paymentDao = getHelperInternal(applicationContext.getContext()).getPaymentFormDAO();
				// Every pending or in-flight form is fetched, including those of other tasks; the
				// loop filters them.
				List<PaymentForm> payments = paymentDao.query(
				 paymentDao.queryBuilder().where().
				  	eq("internalStatus", PaymentForm.IN_PROGRESS).
				  	or().eq("internalStatus", PaymentForm.IN_QUEUE).prepare());
				for (PaymentForm pf : payments) {
					// Keeps only the form this task was started for and the forms getPaymentData
					// claimed.
					if (pf.getId() != paymentFormID && !claimedFormIDs.contains(pf.getId()))
						continue;
					UpdateBuilder<PaymentForm, Integer> pFormUpdateIntStatus = paymentDao.updateBuilder();
					pFormUpdateIntStatus.updateColumnValue("internalStatus", PaymentForm.CANCELED);
					pFormUpdateIntStatus.updateColumnValue("transactionStatus", PaymentForm.TRANSACTION_STATUS_CANCELED);
					pFormUpdateIntStatus.where().eq("id", pf.getId());
					paymentDao.update(pFormUpdateIntStatus.prepare());
				}
			}
			catch (SQLException e) {
				if(Debuggable.is()) Log.v("payments", "Exception (PaymentDataBaseTask - cleanupPayments): " + e.getMessage());
			}
		}

		
		/**
		 * Returns true when polling can stop: the transaction finished, or a card payment is
		 * waiting. Returns false, so the caller sleeps and polls again, on a non-200 reply, an
		 * unreadable body or any exception.
		 */
		private boolean isTransactionCompleted(PaymentForm paymentForm, Dao<PaymentForm, Integer> paymentDao, int paymentTransactionId, HttpClient httpClient) {
			// [serviceUrl+transactions url]/[paymentTransactionId]
			HttpGet httpGet = new HttpGet(serviceUrl + PaymentService.TRANSACTIONS_URL + "/" + paymentTransactionId);
			JSONObject responseObject = null;
			int respCode =0;
			InputStream is = null;
			String result = null;
			boolean ret = false;
			try {
				if (authHeaderData != null && authHeaderData.trim().length()>0)
					httpGet.setHeader("Authorization", authHeaderData);
				// set Cookie header for auth
				String secureToken = CookieManager.getInstance().getCookie(cookieDomain);
				httpGet.addHeader("Cookie",  secureToken);

				// send http request

				HttpResponse response = httpClient.execute(httpGet);
				// parse reponse
				respCode = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();

				// Any other status code or an empty entity leaves responseObject null, and that
				// poll counts as not completed.
				if (respCode == 200  && entity != null) {
					CookieSyncManager.getInstance().sync();
					is = entity.getContent();
					result = ApplicationContext.streamToString(is);

					if(Debuggable.is())
						Log.v("payments", result);
					
					responseObject = new JSONObject(result);
				}
			}
			catch(Exception e) {
				if(Debuggable.is()) Log.v("payments", "Exception (PaymentDataBaseTask - isTransactionCompleted): " + e.getMessage() + " result: " + result + " respCode: " + respCode) ;
			}
			finally {
				if(is != null) {
	                try {
						is.close();
	                } catch (IOException e) {
	                	if(Debuggable.is()) Log.v("payments", "PaymentDataBaseTask - isTransactionCompleted: cannot close stream");
	                }
				}

				// The database work runs in finally after the stream is closed. Any exception in
				// it is only logged and leaves ret false.
				try {
					if (responseObject == null) {
						if(Debuggable.is()) Log.v("payments", "(PaymentDataBaseTask - isTransactionCompleted): responseObject is NULL result: " + result + " respCode: " + respCode) ;
					}
					else {
						// store the details returned for the payment form
						PaymentForm pf = 
								paymentDao.queryForId(paymentForm.getId());
						// Read before the optional fields, so a reply without "status" throws here
						// and nothing is written for that poll.
						Integer int_status = (Integer)responseObject.get(STATUS_FIELD);

                        // The optional fields are written on every successful poll, even while the
                        // transaction is still pending. Each is written in its own UPDATE and only
                        // when present and not JSON null; a non-string value fails its cast and
                        // skips the rest.
                        if(!responseObject.isNull("paymentDetails")){
                            UpdateBuilder<PaymentForm, Integer> pFormUpdatePaymentDetails = paymentDao.updateBuilder();
                            pFormUpdatePaymentDetails.updateColumnValue("paymentDetails", (String) responseObject.get("paymentDetails"));
                            pFormUpdatePaymentDetails.where().eq("id", pf.getId());
                            paymentDao.update(pFormUpdatePaymentDetails.prepare());
                        }

                        if(!responseObject.isNull("priceTotal")){
                            UpdateBuilder<PaymentForm, Integer> pFormUpdatePriceTotal = paymentDao.updateBuilder();
                            pFormUpdatePriceTotal.updateColumnValue("priceTotal", (String) responseObject.get("priceTotal"));
                            pFormUpdatePriceTotal.where().eq("id", pf.getId());
                            paymentDao.update(pFormUpdatePriceTotal.prepare());
                        }

                        if(!responseObject.isNull("statusText")){
                            UpdateBuilder<PaymentForm, Integer> pFormUpdateStatusText = paymentDao.updateBuilder();
                            pFormUpdateStatusText.updateColumnValue("statusText", (String) responseObject.get("statusText"));
                            pFormUpdateStatusText.where().eq("id", pf.getId());
                            paymentDao.update(pFormUpdateStatusText.prepare());
                        }


                        if(!responseObject.isNull("price")){
                            UpdateBuilder<PaymentForm, Integer> pFormUpdatePrice = paymentDao.updateBuilder();
                            pFormUpdatePrice.updateColumnValue("price", (String) responseObject.get("price"));
                            pFormUpdatePrice.where().eq("id", pf.getId());
                            paymentDao.update(pFormUpdatePrice.prepare());
                        }

						// payment succeeded or failed: polling is finished
						if (int_status == PaymentForm.TRANSACTION_STATUS_SUCCESS || int_status == PaymentForm.TRANSACTION_STATUS_CANCELED) {
							// update payment transaction status
							UpdateBuilder<PaymentForm, Integer> pFormUpdateIntStatus = paymentDao.updateBuilder();
							pFormUpdateIntStatus.updateColumnValue("internalStatus", PaymentForm.SUCCESS);
							pFormUpdateIntStatus.updateColumnValue("transactionStatus", int_status);
							pFormUpdateIntStatus.where().eq("id", pf.getId());
							paymentDao.update(pFormUpdateIntStatus.prepare());
							
		                     UpdateBuilder<PaymentForm, Integer> pFormUpdateStatusText = paymentDao.updateBuilder();
		                     // A terminal reply without "statusText" keeps the stored text.
		                     pFormUpdateStatusText.updateColumnValue("statusText", responseObject.isNull("statusText") ? pf.getStatusText() : (String) responseObject.get("statusText"));
		                     pFormUpdateStatusText.where().eq("id", pf.getId());
		                     paymentDao.update(pFormUpdateStatusText.prepare());

							ret = true;
						}
						else if (PaymentForm.PAYMENT_TYPE_CARD == pf.getPaymentType() && PaymentForm.TRANSACTION_STATUS_WAIT == int_status) {
							UpdateBuilder<PaymentForm, Integer> pFormUpdateIntStatus = paymentDao.updateBuilder();
							pFormUpdateIntStatus.updateColumnValue("transactionStatus", PaymentForm.TRANSACTION_STATUS_WAIT);
							pFormUpdateIntStatus.updateColumnValue("paymentServer", responseObject.get(PAYMENT_SERVER));
							pFormUpdateIntStatus.where().eq("id", pf.getId());
							paymentDao.update(pFormUpdateIntStatus.prepare());
							
							ret = true;
						}
					}
				} 
				catch (Exception e) {
					if(Debuggable.is()) Log.v("payments", "Exception (PaymentDataBaseTask): " + e.getMessage());
				}
			}

			return ret;
		}


		/**
		 * Returns the parsed reply, or null when there is no entity or the body is blank, which
		 * paymentProcess treats as a failure. Any exception, including a body that is not JSON,
		 * becomes PaymentFatalException.
		 */
		private JSONObject sendPaymentRequest(JSONObject jsonObject) throws PaymentFatalException {
			HttpPost httppost = new HttpPost(serviceUrl + TRANSACTIONS_URL);
			JSONObject responseObject = null;

			int respCode = 0;
			InputStream is = null;
			try {
				if (authHeaderData != null && authHeaderData.trim().length()>0)
					httppost.setHeader("Authorization", authHeaderData);

				httppost.setHeader("Content-Type", "application/json");
				String secureToken = CookieManager.getInstance().getCookie(cookieDomain);
				httppost.addHeader("Cookie", secureToken);

				ByteArrayEntity byteArrayEntity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF8"));
				httppost.setEntity(byteArrayEntity);

				String result = null;
				if(Debuggable.is()) Log.v("payments", "PaymentRequest: " + jsonObject.toString());

				HttpResponse response = applicationContext.getHttpClient().execute(httppost);
				// The status code only reaches the error log; an error reply with a JSON body is
				// parsed like a success.
				respCode = response.getStatusLine().getStatusCode();

				HttpEntity entity = response.getEntity();

				if (entity != null) {
					CookieSyncManager.getInstance().sync();
					
					is = entity.getContent();

					result = ApplicationContext.streamToString(is);

					if(Debuggable.is())
						Log.v("payments", result);

					if (result != null && result.trim().length() >0) {
						responseObject = new JSONObject(result);
						if(Debuggable.is()) {
							// opt, so that a reply without these keys is only logged as null.
							Object status = responseObject.opt(STATUS_FIELD);
							Object status_text = responseObject.opt("status_text");
							Log.v("payments", "PaymentRequest: " +
									status + " - " + status_text);
						}
					}
				}
			} catch (Exception e) {
				String error_ = "Оплата не удалась " + respCode;
				if(Debuggable.is()) Log.v("payments", "Exception (PaymentDataBaseTask): " + error_);
				if(Debuggable.is()) Log.v("payments", "Exception (PaymentDataBaseTask): " + e.getMessage());

				throw new PaymentFatalException(e.getMessage());
			}
			finally {
				if(is != null) {
	                try {
						is.close();
	                } catch (IOException e) {
	                	if(Debuggable.is()) Log.v("payments", "PaymentDataBaseTask: cannot close stream");
	                }
				}
			}

			return responseObject;
		}


		/**
		 * Builds one request object per selected form: service_id, payment_method with
		 * payment_type and attributes, fields from the user inputs, and paymentFormId for
		 * paymentProcess. Returns null when no form matches, and run then does nothing.
		 */
		private List<JSONObject> getPaymentData(int paymentFormID) throws PaymentFatalException {
			ArrayList<JSONObject> paymentJSONList = null;
			try {
				Dao<PaymentForm, Integer> paymentDao = getHelperInternal(applicationContext.getContext()).getPaymentFormDAO();

				List<PaymentForm> payments = null;
				// Example: id 7 selects form 7 in any state; id 0 selects every form that is
				// IN_PROGRESS.
				if (paymentFormID != 0) {
					payments = paymentDao.query(
					 paymentDao.queryBuilder().where().
					 	eq("id", paymentFormID).prepare());
				}
				else {
					payments = paymentDao.query(
						 paymentDao.queryBuilder().where().
						 	eq("internalStatus", PaymentForm.IN_PROGRESS).
						 	prepare());
				}

				if (payments != null && payments.size() > 0) {

					// get paymentJSON for payments
					paymentJSONList = new ArrayList<JSONObject>();
					for (PaymentForm pf : payments) {
						try {
							JSONObject jsonObject = new JSONObject();

							// assign service id
							jsonObject.put(SERVICE_ID, pf.getServiceId());

							// create methods json object
							JSONObject method_ = new JSONObject();

							// add attributes array
							JSONArray attributes = new JSONArray();
							JSONObject attribute = new JSONObject();

							// if payment type == 1 (phone type)
							Integer p_type = pf.getPaymentType();
							// Any other type still sends an attributes array holding one empty
							// object.
							if (p_type == PaymentForm.PAYMENT_TYPE_MOBILE) { // phone type
								attribute.put(ATTRIBUTE,PHONE_NUMBER);
								attribute.put(VALUE,pf.getPhoneNumber());
							}
							attributes.put(attribute);

							// The type is sent as a string, for example "1", not as a number.
							method_.put(PAYMENT_TYPE, p_type.toString());

							method_.put(ATTRIBUTES, attributes);
							jsonObject.put(PAYMENT_METHOD, method_);

							// assign fields
							JSONArray fieldArr = new JSONArray();
							if (pf.getUserInputs() != null) {
								// The iterator holds a database cursor, so it is closed in finally
								// even when building a field fails.
								CloseableIterator<UserInput> userInputIterator = pf.getUserInputs().iterator();
								try {
									while (userInputIterator.hasNext()) {
										UserInput userInput = userInputIterator.next();
										JSONObject field_ = new JSONObject();
										field_.put(FIELD, userInput.getFieldKey());
										field_.put(VALUE, userInput.getValue());
										fieldArr.put(field_);
										
										// payment sum is read but not used
										if (userInput.getPaymentSum() != null)
											userInput.getPaymentSum();
									}
								} finally {
									try {
										userInputIterator.close();
									} catch (SQLException e) {
										if(Debuggable.is()) Log.v("payments", "Exception: " + e.getMessage());
									}
								}
							}
							jsonObject.put(FIELDS, fieldArr);


							// set status of payment form
							PaymentForm storedPf = paymentDao.queryForId(pf.getId());
							UpdateBuilder<PaymentForm, Integer> pFormUpdateBuilder = paymentDao.updateBuilder();
							// Marked IN_QUEUE only after the form's JSON was built. The id is
							// recorded so that cleanupPayments can cancel it if a later form
							// fails.
							pFormUpdateBuilder.updateColumnValue("internalStatus", PaymentForm.IN_QUEUE);
							pFormUpdateBuilder.where().eq("id", storedPf.getId());
							paymentDao.update(pFormUpdateBuilder.prepare());
							claimedFormIDs.add(storedPf.getId());

							// add to payment list
							jsonObject.put(PAYMENT_FORM_ID, pf.getId());
							paymentJSONList.add(jsonObject);
						}
						catch (Exception e) {
							if(Debuggable.is()) Log.v("payments", "Exception (PaymentDataBaseTask - getPaymentData): " + e.getMessage());
							// A failure on any form aborts the whole batch. run's catch then
							// cancels the forms already claimed plus the requested id; none of the
							// batch is sent.
							throw new PaymentFatalException(e.getMessage());
						}
					}
				}
			}
			catch (SQLException e) {
				if(Debuggable.is()) Log.v("payments", "Exception (PaymentDataBaseTask - getPaymentData): " + e.getMessage());
				throw new PaymentFatalException(e.getMessage());
			}

			return paymentJSONList;
		}
		
	}

	
	
	/**
	 * Both start callbacks go to handleCommand. onStartCommand is overridden, so the platform's
	 * default forwarding to onStart does not happen and each start is handled once.
	 */
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// After the process is killed the system may restart the service with a null intent.
		// handleCommand then throws on getIntExtra, the catch only logs it, and no task starts.
		return START_STICKY;
	}

	private void handleCommand(Intent intent) {
		try {
			// get payment form id
			int paymentFormID = intent.getIntExtra("id", 0);
			// get service url
			String serviceUrl_ = intent.getStringExtra("serviceUrl");
			serviceUrl = serviceUrl_;
			// get cookiedomain
			String cookieDomain_ = intent.getStringExtra("cookieDomain");
			cookieDomain = cookieDomain_;
			// get auth data
			String authHeaderData_ = intent.getStringExtra("authHeaderData");
			authHeaderData = authHeaderData_;
			
			// The application object must be ApplicationContext; otherwise the cast throws, the
			// catch logs it and no task starts.
			ApplicationContext appContext = (ApplicationContext)getApplication();
			// init thread to send payments
			Thread thr = new Thread(null, new PaymentDataBaseTask(appContext, paymentFormID), "PaymentCardDataBaseTask");
			// Incremented before start so the worker's decrement in run's finally cannot happen
			// first and miss the zero that stops the service.
			runningTasks.incrementAndGet();
			thr.start();
		}
		catch (Exception e) {
			if(Debuggable.is()) Log.v("payments", "PaymentService::handleCommand(): " + e.toString());
		}
	}

	/**
	 * Returns null, so the service is used only through start commands and not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Maps a transaction status to its fixed user-facing Russian label. Any status other than
	 * wait, success or cancelled, including an unknown one, gets the default label.
	 */
	public static String getStringPaymentStatus(int paymentStatus) {
		String statusText;
		
		switch(paymentStatus) {
		case PaymentForm.TRANSACTION_STATUS_WAIT:
			statusText = "подтверждение оплаты";
			break;
		case PaymentForm.TRANSACTION_STATUS_SUCCESS:
			statusText = "прошёл успешно";
			break;
		case PaymentForm.TRANSACTION_STATUS_CANCELED:
			statusText = "прошёл неудачно";
			break;
		default:
			statusText = "исполнение платежа";
			break;
		}
		
		return statusText;
	}


	/**
	 * Cancels the form without changing its stored status text.
	 */
	public static void cleanupPayment(Dao<PaymentForm, Integer> paymentDao, int paymentFormId){
        cleanupPayment(paymentDao, paymentFormId, null);
    }

	/**
	 * Sets the form to internalStatus CANCELED and transactionStatus cancelled, and writes
	 * statusText only when it is non-null. An id with no row updates nothing. A SQLException is
	 * always logged, not only in debug builds, and is not rethrown.
	 */
	public static void cleanupPayment(Dao<PaymentForm, Integer> paymentDao, int paymentFormId, String statusText) {
		try {
			List<PaymentForm> payments = paymentDao.query(
			 paymentDao.queryBuilder().where().
				  	eq("id", paymentFormId).prepare());
			for (PaymentForm pf : payments) {
				UpdateBuilder<PaymentForm, Integer> pFormUpdateIntStatus = paymentDao.updateBuilder();
				pFormUpdateIntStatus.updateColumnValue("internalStatus", PaymentForm.CANCELED);
				pFormUpdateIntStatus.updateColumnValue("transactionStatus", PaymentForm.TRANSACTION_STATUS_CANCELED);
				if (statusText!= null) {
                    pFormUpdateIntStatus.updateColumnValue("statusText", statusText);
                }
                pFormUpdateIntStatus.where().eq("id", pf.getId());
				paymentDao.update(pFormUpdateIntStatus.prepare());
			}
		}
		catch (SQLException e) {
			Log.v("payments", "Exception (PaymentDataBaseTask - cleanupPayment): " + e.getMessage());
		}

	}
	
	static {
	    // Runs when the class loads, before any task calls getHelperInternal(), so ORMLite builds
	    // DatabaseHelper instances.
	    OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory() {
	    	
	        // Each call builds a new DatabaseHelper for the given context.
	        public OrmLiteSqliteOpenHelper getHelper(Context context) {
	            return new DatabaseHelper(context);    
	        }
	    });
	}
	
	/**
	 * Passes transactionId 0, so the lookup is by form id.
	 */
	public static PaymentForm getPaymentForm(Dao<PaymentForm, Integer> paymentDao, int paymentFormId) throws SQLException {
		return getPaymentForm(paymentDao, paymentFormId, 0);
	}
	
	
	/**
	 * A non-zero transactionId makes the lookup use transactionId and ignore paymentFormId.
	 * Returns the first match or null. Although SQLException is declared, every exception is
	 * caught and logged, and the result is then null.
	 */
	public static PaymentForm getPaymentForm(Dao<PaymentForm, Integer> paymentDao, int paymentFormId, int transactionId) throws SQLException {
		PaymentForm paymentForm = null;
		try {
			QueryBuilder<PaymentForm, Integer> qb = paymentDao.queryBuilder();
			List<PaymentForm> payments = null;
            if (transactionId != 0) {
                payments = paymentDao.query(qb.where().eq("transactionId", transactionId).prepare());
            }
            else {
                payments = paymentDao.query(qb.where().eq("id", paymentFormId).prepare());
            }

			if (payments != null && !payments.isEmpty()) {
				paymentForm = payments.get(0);
			}
		}
		catch (Exception e) {
			Log.v("payments", "PaymentService::getPaymentForm(): " + e.toString());
		}
		return paymentForm;
	}
	
}

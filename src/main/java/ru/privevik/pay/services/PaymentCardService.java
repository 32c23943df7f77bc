package ru.privevik.pay.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.forms.db.DatabaseHelper;
import ru.privevik.pay.forms.db.PaymentForm;

/**
 * Polls a transaction's status on a background thread, writes final results into the payment form
 * table, then stops itself.
 */
public class PaymentCardService extends Service {

	
    private static final long TIMER_DELAY = 2000;
    
	/**
	 * 30*120 = 3600 attempts. At 2000 ms each with multiplier 1, that is about 7200 s, or two
	 * hours, per form.
	 */
	public static int MAXIMUM_ATTEMPTS = 30*120;
	
	private String authHeaderData;
	private String serviceUrl;
	private String cookieDomain;
	// Polling threads still running; the service stops when the last one ends.
	private final AtomicInteger runningTasks = new AtomicInteger();
	public static final String TRANSACTIONS_URL = "transactions";
	

    static {
	  	 // Static, so the factory is registered before any task calls getHelperInternal(), which
	  	 // then returns a DatabaseHelper.
	  	 OpenHelperManager.setOpenHelperFactory( new OpenHelperManager.SqliteOpenHelperFactory() {			
				@Override
				public OrmLiteSqliteOpenHelper getHelper(Context context) {
					return new DatabaseHelper(context);				
				}
			});
    }
    
	public void onCreate() {
		super.onCreate();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onStart(Intent intent, int startId) { 
		handleCommand(intent);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// Asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	private void handleCommand(Intent intent) {
		// A sticky restart after the process was killed delivers no intent: nothing to poll.
		if (intent == null) {
			stopSelf();
			return;
		}
		// A missing transactionId gives 0, which means every form with transactionStatus 2 is
		// polled.
		int transactionId = intent.getIntExtra("transactionId", 0);
		this.serviceUrl = intent.getStringExtra("serviceUrl");
		this.cookieDomain = intent.getStringExtra("cookieDomain");

		this.authHeaderData = intent.getStringExtra("authHeaderData");
		// Each command gets its own thread, but serviceUrl, cookieDomain and authHeaderData are
		// shared fields, so a later command replaces the values an earlier thread reads.
		Thread thr = new Thread(null, new PaymentCardDataBaseTask((ApplicationContext)getApplication(), transactionId), "PaymentCardDataBaseTask");
		runningTasks.incrementAndGet();
		thr.start();
	}

	/**
	 * Extends OrmLiteBaseActivity only to use getHelperInternal(); it is run as a plain Runnable,
	 * so onCreate never runs and getHelper() would have no helper.
	 */
	class PaymentCardDataBaseTask extends OrmLiteBaseActivity<DatabaseHelper> implements Runnable {
		private static final String STATUS_FIELD = "status";
		private static final String STATUS_TEXT_FIELD = "statusText";
		private static final String PAYMENT_FORM_ID = "paymentFormId";
		
		private ApplicationContext applicationContext;
		private int transactionId = 0;
		private static final int MULTIPLICITY = 1;
		private static final int INVALID_FORM_PAYMENT_STATUS = 1;

		public PaymentCardDataBaseTask(ApplicationContext applicationContext, int transactionId) {
			this.applicationContext = applicationContext;
			this.transactionId = transactionId;
		}

		public void run() {
			// The form being polled, the only one cleaned up on an error.
			int paymentFormId = 0;
			try {
				Dao<PaymentForm, Integer> paymentDao = getHelperInternal(applicationContext.getContext()).getPaymentFormDAO();
				List<PaymentForm> payments;
				if(this.transactionId != 0)
					payments = paymentDao.query(paymentDao.queryBuilder().where()
							.eq("transactionId", transactionId).prepare());
				else
					payments = paymentDao.query(paymentDao.queryBuilder().where()
					.eq("transactionStatus", PaymentForm.TRANSACTION_STATUS_WAIT).prepare());
				if (payments == null || payments.size() == 0) {
					return;
				}
				for (PaymentForm pf : payments) {
					paymentFormId = pf.getId();
					int i = 1;
					int multiplicity = MULTIPLICITY;
					// poll the server until the transaction gets a final status
					while (!isTransactionCompleted(pf, paymentDao, applicationContext.getHttpClient())) {
						// The multiplier is raised when i is a multiple of 10 (10, 20, ...). With
						// MULTIPLICITY 1 it stays 1, so every wait is 2000 ms.
						int delimiter = (int)(i / 10.);
						if(((i / 10.) - delimiter) == 0) 
							multiplicity *= MULTIPLICITY;
						try {
							Thread.sleep(TIMER_DELAY * multiplicity);
							 ++i;
							// Going past MAXIMUM_ATTEMPTS ends polling through the exception path,
							// and that marks this form as failed if it is still pending.
							if (i > MAXIMUM_ATTEMPTS)
								throw new InterruptedException();
						} catch (InterruptedException exc) {
		                   throw new Exception(" Payment Exception: " + exc.getMessage());
						}
					}
				}
			} catch (Throwable exc) {
				// Any error, including the attempt limit, fails the form being polled if its
				// internalStatus is still 0 or 1; forms that other threads poll are left alone.
				cleanupPayments(paymentFormId);
			} finally {
				// The service stops once no other command's thread is still polling.
				if (runningTasks.decrementAndGet() == 0)
					PaymentCardService.this.stopSelf();
			}

		}
		

		private boolean isTransactionCompleted(PaymentForm pf,
				Dao<PaymentForm, Integer> paymentDao, HttpClient httpClient) {
			int responseCode;
			InputStream inputStream = null;
			HttpEntity entity;
			JSONObject responseObject = null;
			boolean isTransactionCompleted = false;
			
			// The URL uses the form's own transaction id.
			HttpGet httpGet = new HttpGet(serviceUrl + TRANSACTIONS_URL + "/"
					+ pf.getTransactionId());

			try {
				if (authHeaderData != null && authHeaderData.trim().length() > 0)
					httpGet.setHeader("Authorization", authHeaderData);
				httpGet.addHeader("Cookie",
						CookieManager.getInstance().getCookie(cookieDomain));

				HttpResponse response = httpClient.execute(httpGet);
				responseCode = response.getStatusLine().getStatusCode();
				entity = response.getEntity();
				
				if (responseCode == 200 && entity != null) {
					CookieSyncManager.getInstance().sync();
					inputStream = entity.getContent();
					String result = ApplicationContext.streamToString(inputStream);
					responseObject = new JSONObject(result);
				} 
			} 
			catch (Exception exc) {
				// Returning false makes the caller wait and poll again; the finally block still
				// runs first.
				return isTransactionCompleted;
			} finally {
				try
				{
					if (inputStream != null)
						inputStream.close();
				} 
				catch (IOException exc) {
				};
				// The database writes happen in finally, so they use whatever response was parsed
				// before an error. Errors here are swallowed, and polling continues.
				try{
					PaymentForm storedPf = paymentDao.queryForId(pf.getId());	
					// statusText is stored on every poll, including polls with a non-final status.
					if(responseObject != null && !responseObject.isNull(STATUS_TEXT_FIELD)) {					   
					    	UpdateBuilder<PaymentForm, Integer> updateBuilderStr = paymentDao.updateBuilder();
							updateBuilderStr.updateColumnValue(STATUS_TEXT_FIELD, (String)responseObject.get(STATUS_TEXT_FIELD));
							updateBuilderStr.where().eq("id", storedPf.getId());
							paymentDao.update(updateBuilderStr.prepare());
					}	
					// status 0 or -1 is final
					if( responseObject != null && 
								 (PaymentForm.TRANSACTION_STATUS_SUCCESS == (int)responseObject.get(STATUS_FIELD) || 
									PaymentForm.TRANSACTION_STATUS_CANCELED == (int)responseObject.get(STATUS_FIELD)) ) 
					{ 
						UpdateBuilder<PaymentForm, Integer> updateBuilderInt = paymentDao.updateBuilder();
						// internalStatus 2 marks the form as completed. price, priceTotal and
						// paymentDetails are only overwritten when the reply contains them.
						updateBuilderInt.updateColumnValue("internalStatus", PaymentForm.SUCCESS);
						updateBuilderInt.updateColumnValue("transactionStatus", (int)responseObject.get(STATUS_FIELD) );
						updateBuilderInt.where().eq("id", storedPf.getId());
						paymentDao.update(updateBuilderInt.prepare());
						UpdateBuilder<PaymentForm, Integer> updateBuilderStr = paymentDao.updateBuilder();
						// A final reply without a status text keeps the stored one.
						updateBuilderStr.updateColumnValue(STATUS_TEXT_FIELD, responseObject.isNull(STATUS_TEXT_FIELD) ? storedPf.getStatusText() : (String)responseObject.get(STATUS_TEXT_FIELD));
						if(!responseObject.isNull("price"))
							updateBuilderStr.updateColumnValue("price", (String)responseObject.get("price"));		
						if(!responseObject.isNull("priceTotal"))
							updateBuilderStr.updateColumnValue("priceTotal", (String)responseObject.get("priceTotal"));		
						if(!responseObject.isNull("paymentDetails"))
							updateBuilderStr.updateColumnValue("paymentDetails", (String)responseObject.get("paymentDetails"));		
						updateBuilderStr.where().eq("id", storedPf.getId());
						paymentDao.update(updateBuilderStr.prepare());
						isTransactionCompleted = true;
					} 		
				}
				catch(Exception exc){		
				}
			}
			return isTransactionCompleted;
		}


		/**
		 * Sets internalStatus 4 and transactionStatus -1 on the given form if its internalStatus is
		 * 0 or 1. Errors are ignored.
		 */
		private void cleanupPayments(int paymentFormId) {
			try {
				Dao<PaymentForm, Integer> paymentDao = getHelperInternal(applicationContext.getContext()).getPaymentFormDAO();
				List<PaymentForm> payments = paymentDao
						.query(paymentDao
								.queryBuilder().where()
								.eq("internalStatus", PaymentForm.IN_PROGRESS)
								.or()
								.eq("internalStatus", PaymentForm.IN_QUEUE)
								.prepare());
				for (PaymentForm pf : payments) {
					if (pf.getId() != paymentFormId)
						continue;
					UpdateBuilder<PaymentForm, Integer> updateBuilder = paymentDao.updateBuilder();
					updateBuilder.updateColumnValue("internalStatus", PaymentForm.CANCELED);
					updateBuilder.updateColumnValue("transactionStatus", PaymentForm.TRANSACTION_STATUS_CANCELED);
					updateBuilder.where().eq("id", pf.getId());
					paymentDao.update(updateBuilder.prepare());			
				}
			} catch (Exception exc) {
			}
		}
	}
	
}

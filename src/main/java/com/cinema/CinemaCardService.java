/*
 * Polls a remote payment endpoint on background threads until stored payment forms reach a final
 * status. Each start copies the endpoint base URL, cookie domain and auth header from the intent
 * into shared fields, then starts a PaymentCardDataBaseTask thread. That task loads either the
 * form with the given transaction id or every form waiting for a transaction. It calls
 * isTransactionCompleted on each form every TIMER_DELAY ms until a final status has been written
 * back to the form's row. On failure it cancels the form being polled. After each form it sends a
 * notification through CinemaService, and runningTasks lets the last thread to finish stop the
 * service.
 */
package com.cinema;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cinema.db.ReservationDatabaseHelper;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.utils.Debuggable;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.forms.db.PaymentForm;

public class CinemaCardService extends OrmLiteBaseService<ReservationDatabaseHelper>
{
    /**
     * Pause between status requests. The loop throws when its counter passes MAXIMUM_ATTEMPTS, so
     * with 300 a form gets 301 requests and 301 sleeps, about 602 s plus request time.
     */
    public static final int    TIMER_DELAY            = 2000;        // 2 seconds
    /**
     * Path segment after serviceUrl: the request URL is serviceUrl + "transactions/" + transaction
     * id. No separator is inserted before it, so serviceUrl must already end with one.
     */
    public static final String TRANSACTIONS_URL       = "transactions";

    
    // Maximum attempts count for probing for payment status
    public static  int MAXIMUM_ATTEMPTS = 300;
    
    /**
     * These three fields are set by each start intent and read by every running task. A later
     * start overwrites them for threads that are already polling.
     */
    private String             serviceUrl;
    private String             cookieDomain;
    private String             authHeaderData;
    // Polling threads still running; the service stops when the last one ends.
    private final AtomicInteger runningTasks = new AtomicInteger();

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        handleCommand(intent);
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        handleCommand(intent);
        return START_STICKY;
    }

    private void handleCommand(Intent intent)
    {
        // A sticky restart after the process was killed delivers no intent: nothing to poll.
        if (intent == null)
        {
            stopSelf();
            return;
        }
        // A missing extra gives 0, which makes the task poll every waiting form instead of one
        // transaction.
        int transactionId = intent.getIntExtra("transactionId", 0);
        serviceUrl = intent.getStringExtra("serviceUrl");
        cookieDomain = intent.getStringExtra("cookieDomain");
        authHeaderData = intent.getStringExtra("authHeaderData");

        ApplicationContext applicationContext = (ApplicationContext) getApplication();
        Thread thr = new Thread(null, new PaymentCardDataBaseTask(applicationContext, transactionId), "PaymentCardDataBaseTask");
        // The counter is incremented before start. If the thread finished first, its decrement
        // would reach -1, and the check for zero would be missed.
        runningTasks.incrementAndGet();
        thr.start();
    }

    @Override
    protected ReservationDatabaseHelper getHelperInternal(Context context)
    {
        // The context argument is ignored; the helper always uses the application context.
        return super.getHelperInternal(getApplicationContext());
    }

    ;

    /*
     * This service performs basic checking of current payment status from a background thread.
     */
    class PaymentCardDataBaseTask implements Runnable
    {
        private ApplicationContext applicationContext;
        /**
         * Non-zero selects one transaction; 0 selects all forms whose transactionStatus is the
         * wait status.
         */
        private int transactionId = 0;

        private static final String PAYMENT_FORM_ID         = "paymentFormId";
        private static final String STATUS_FIELD            = "status";
        private static final String STATUS_TEXT_FIELD       = "statusText";
        private static final int    INVALID_FORM_PAYMENT_STATUS = 1;

        public PaymentCardDataBaseTask(ApplicationContext applicationContext, int transactionId)
        {
            this.applicationContext = applicationContext;
            this.transactionId = transactionId;
        }

        @Override
        public void run()
        {
            // Holds the id of the form being polled. It stays 0 if no form is reached, and the
            // finally block still sends a notification with it.
            int paymentFormId = 0;
             
            try
            {
                Dao<PaymentForm, Integer> paymentDao = CinemaCardService.this.getHelperInternal(
                        applicationContext.getContext()).getPaymentFormDAO();

                //If transactionId is not 0, then we continue processing specific payment in this service
                List<PaymentForm> payments = null;
                
                if (transactionId != 0)
                     payments = paymentDao.query(paymentDao.queryBuilder().where().eq("transactionId", transactionId).prepare());
                else
                   payments = paymentDao.query(paymentDao.queryBuilder().where().eq("transactionStatus", PaymentForm.TRANSACTION_STATUS_WAIT).prepare());
                
                
                // Returning here still runs the finally block, so a notification for form id 0 is
                // sent and the service stops unless another poll still runs.
                if (payments == null || payments.size() == 0)
                    return;
                
                for (PaymentForm pf : payments)
                {
                	// The form polled before this one is finished: notify it now. The last form
                	// reached is notified in the finally block.
                	if (paymentFormId != 0)
                		CinemaService.sendNotificationRequest(paymentFormId, paymentDao,
                				CinemaCardService.this.getHelperInternal(applicationContext.getContext()).getReservationDAO(),
                				applicationContext);
                	paymentFormId = pf.getId();
                	
                	//Poll payment service on the status completed for each payment till completed
                	int count = 0;
                	// Returns true only after a final status has been stored. Network, HTTP or
                	// parse failures return false, so the loop simply retries.
                	while (!isTransactionCompleted(pf, paymentDao, applicationContext.getHttpClient()))
                	{
                		try
                		{
                			Thread.sleep(TIMER_DELAY);
                			// The counter is checked after each sleep: request, sleep, count 1,
                			// and so on. At count 301 the wait gives up.
                			if (++count > MAXIMUM_ATTEMPTS)
                				throw new InterruptedException();
                		}
                		catch (InterruptedException e)
                		{
                			if (Debuggable.is())
                                Log.v("payments","Exception (PaymentCardDataBaseTask): " + e.getMessage());
                			
                			// Rethrowing sends control to the outer catch, which cancels the
                			// current form. Any later forms in the list are not polled by this
                			// thread.
                			throw new Exception(" Payment Exception: " + e.getMessage());
                		}
                	}
                }
            }
            catch (Throwable e)
            {
            	// Marks the form that was being polled as failed, if it is still pending.
            	cleanupPayments(applicationContext.getContext(), paymentFormId);
            	
                if (Debuggable.is())
                    Log.v("payments","Exception (PaymentCardDataBaseTask): " + e.getMessage());
            }
            finally
            {
               try
            	{
            		// Runs on every exit path. A SQLException is only logged, so the stop below is
            		// still reached.
            		CinemaService.sendNotificationRequest(paymentFormId, 
            				CinemaCardService.this.getHelperInternal(applicationContext.getContext()).getPaymentFormDAO(),
            				CinemaCardService.this.getHelperInternal(applicationContext.getContext()).getReservationDAO(),
            				applicationContext);
            	}
            	catch (SQLException e)
            	{
            		if (Debuggable.is())
                        Log.v("payments","Exception (Cannot post notification): " + e.getMessage());
            	}
                // Only the thread that brings the count to zero stops the service. Earlier
                // finishers leave the other polls running.
                if (runningTasks.decrementAndGet() == 0)
                    CinemaCardService.this.stopSelf();
            }
        }
        
        
        /**
         * Sends one GET for pf's transaction and parses a JSON body on HTTP 200. If the body's
         * status is success or canceled, it writes both to the form's row and returns true. Any
         * exception in either phase is logged and yields false.
         */
        private boolean isTransactionCompleted(PaymentForm pf,  Dao<PaymentForm, Integer> paymentDao, HttpClient httpClient)
        {
	        boolean result = false;
	        HttpResponse response;
	        HttpEntity entity;
	        InputStream inputStream = null;
	
	        // Build the transaction status request
	        HttpGet httpGet = new HttpGet(new StringBuilder(String.valueOf(serviceUrl)).append(TRANSACTIONS_URL).append("/").append(pf.getTransactionId()).toString());
	        JSONObject responseObject = null;
	        
	        try
	        {
	        	// The Authorization header is sent only when the value is non-null and not blank.
	        	if (authHeaderData != null && authHeaderData.trim().length() > 0)
	    		{
	        		httpGet.setHeader("Authorization", authHeaderData);
	    		}
	        	
		        // Sends the WebView cookies stored for cookieDomain, so the request carries the
		        // same session as the web pages.
		        httpGet.addHeader("Cookie", CookieManager.getInstance().getCookie(cookieDomain));
		        response = httpClient.execute(httpGet);
		        final int statusCode = response.getStatusLine().getStatusCode();
		        entity = response.getEntity();
		
		        // Any other status, or a response without a body, leaves responseObject null, so
		        // the database step below stores nothing and returns false.
		        if (statusCode == 200 && entity != null)
		        {
			        // A Simple JSON Response Read
		        	CookieSyncManager.getInstance().sync(); //Save cookie to persistent storage
		        	
		            inputStream = entity.getContent();
		            String res = ApplicationContext.streamToString(inputStream);
		            
                    if (Debuggable.is())
                        Log.v("payments",res);

                    // A Simple JSONObject Creation
		            responseObject = new JSONObject(res);
		        }
	        }
	        catch(Exception e)
	        {
                if (Debuggable.is())
                    Log.v("payments","Exception (PaymentCardDataBaseTask): " + e.getMessage());
	        }
	        finally
	        {
	            if (inputStream != null)
	            {
	                try
	                {
	                    inputStream.close();
	                } catch (IOException e)
	                {
	                    if (Debuggable.is())
	                        Log.v("payments","PaymentCardDataBaseTask: cannot close stream");
	                }
	            }
	
	            // This step runs in finally, so it also runs after a request failure; with no
	            // parsed response it only reads the row.
	            try
	            {
	                // If the row no longer exists, queryForId gives null and storedPf.getId()
	                // throws, so the result stays false.
	                PaymentForm storedPf = paymentDao.queryForId(pf.getId());
	
	                // status must be a JSON integer. Any other type throws ClassCastException,
	                // which is caught below and leaves the form pending.
	                if (responseObject != null && (((Integer) responseObject.get(STATUS_FIELD)).intValue() == PaymentForm.TRANSACTION_STATUS_SUCCESS || 
	                								   PaymentForm.TRANSACTION_STATUS_CANCELED == ((Integer)responseObject.get(STATUS_FIELD)).intValue()))
	                {
	                    UpdateBuilder<PaymentForm, Integer> updateBuilderInt = paymentDao.updateBuilder();
	                    // internalStatus becomes SUCCESS for both a successful and a canceled
	                    // transaction; transactionStatus records which one it was.
	                    updateBuilderInt.updateColumnValue("internalStatus", PaymentForm.SUCCESS);
	                    updateBuilderInt.updateColumnValue("transactionStatus", ((Integer) responseObject.get(STATUS_FIELD)).intValue());
	                    updateBuilderInt.where().eq("id", storedPf.getId());
	                    // The first update is applied on its own. If the string update then
	                    // throws, the status columns are already written but the method returns
	                    // false, so polling repeats.
	                    paymentDao.update(updateBuilderInt.prepare());
	
	                    UpdateBuilder<PaymentForm, Integer> updateBuilderStr = paymentDao.updateBuilder();
	                    // A missing statusText keeps the stored one. price and priceTotal must be JSON
	                    // strings; a missing key or another type throws and leaves result false.
	                    updateBuilderStr.updateColumnValue("statusText", responseObject.isNull(STATUS_TEXT_FIELD) ? storedPf.getStatusText() : (String) responseObject.get(STATUS_TEXT_FIELD));
	                    updateBuilderStr.updateColumnValue("price", (String) responseObject.get("price"));
	                    updateBuilderStr.updateColumnValue("priceTotal", (String) responseObject.get("priceTotal"));
	                    updateBuilderStr.where().eq("id", storedPf.getId());
	                    paymentDao.update(updateBuilderStr.prepare());
	     
	                    result = true;
	                }
	            }
	            catch(Exception e)
	            {
	                if (Debuggable.is())
	                    Log.v("payments","Exception (PaymentCardDataBaseTask): " + e.getMessage());
	            }
        
	        }
	
	        return result;
        }
        
        /*
         * Clean pending transactions on unrecoverable error
         */
		private void cleanupPayments(Context context, int paymentFormId) 
		{
            try
            {
                Dao<PaymentForm, Integer> paymentDao = CinemaCardService.this.getHelperInternal(context).getPaymentFormDAO();

                // internalStatus 0 and 1 are the pending states. The given form, if pending,
                // becomes internalStatus 4 with transactionStatus -1; forms that other threads
                // process are left alone.
                List<PaymentForm> payments = paymentDao.query(paymentDao.queryBuilder().where().eq("internalStatus", PaymentForm.IN_PROGRESS)
                		.or().eq("internalStatus", PaymentForm.IN_QUEUE).prepare());
                // Scans every pending form but changes only the one whose id equals paymentFormId.
                for (PaymentForm pf : payments)
                {
                	 if (pf.getId() != paymentFormId)
                		 continue;
                	 //PaymentStatus can now be only -1 (error), so reflect that in Transaction status
                	 UpdateBuilder<PaymentForm, Integer> updateBuilder = paymentDao.updateBuilder();
                	 updateBuilder.updateColumnValue("internalStatus", PaymentForm.CANCELED);
                	 updateBuilder.updateColumnValue("transactionStatus",  PaymentForm.TRANSACTION_STATUS_CANCELED);
                	 updateBuilder.where().eq("id", pf.getId());
                	 paymentDao.update(updateBuilder.prepare());
                }
                
                return;
            }
            catch(Exception e)
            {
                // A failed cancel is only logged, and the form stays in its pending state.
                if (Debuggable.is())
                    Log.v("payments","Exception (PaymentCardDataBaseTask): " + e.getMessage());
            }
	
		};
	
    }

};

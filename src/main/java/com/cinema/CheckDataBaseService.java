/*
 * Touches each of four tables once on a background thread, then stops the service. Each start
 * command starts a CheckDataBaseStatusTask thread. That thread gets DAOs from the ORMLite helper
 * and runs a lookup by id 0 on each table. Any throwable is logged, and the service stops itself
 * in every case.
 */
package com.cinema;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cinema.db.Reservation;
import com.cinema.db.ReservationDatabaseHelper;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.dao.Dao;

import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.forms.db.PaymentForm;
import ru.privevik.pay.forms.db.ServiceProperty;
import ru.privevik.pay.forms.db.UserInput;

public class CheckDataBaseService extends OrmLiteBaseService<ReservationDatabaseHelper>
{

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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		handleCommand(intent);
		// START_STICKY lets the system restart the service with a null intent; handleCommand never
		// reads the intent, so that case needs no check here.
		return START_STICKY;
	}

	private void handleCommand(Intent intent)
	{
		// The cast requires the application object to be an ApplicationContext; any other class
		// throws ClassCastException on the main thread before a thread is started.
		ApplicationContext applicationContext = (ApplicationContext) getApplication();
		Thread thr = new Thread(null, new CheckDataBaseStatusTask(applicationContext.getContext()), "CheckDataBaseTask");
		thr.start();
	}

	@Override
	protected ReservationDatabaseHelper getHelperInternal(Context context)
	{
		// The context passed in is ignored; the helper is always obtained with the application
		// context.
		return super.getHelperInternal(getApplicationContext());
	}

	private class CheckDataBaseStatusTask implements Runnable
	{
		private Context context;
		
		private CheckDataBaseStatusTask(Context context)
		{
			this.context = context;
		}

		@Override
		public void run()
		{
			try
			{
				//Call dao in order to check if database is available
				Dao< Reservation, Integer > reservationDao = (CheckDataBaseService.this.getHelperInternal(context)).getReservationDAO();
				// The returned row is discarded; only whether each query completes or throws
				// matters.
				reservationDao.queryForId(0);
				
				Dao< PaymentForm, Integer > paymentDao = CheckDataBaseService.this.getHelper().getPaymentFormDAO();
				paymentDao.queryForId(0);
				
				Dao< UserInput, Integer > userInputDao = CheckDataBaseService.this.getHelper().getUserInputDao();
				userInputDao.queryForId(0);
				
				Dao< ServiceProperty, Integer > servicePropertiesDao = CheckDataBaseService.this.getHelper().getServicePropertiesDao();
				servicePropertiesDao.queryForId(0);
			
			}
			catch (Throwable e)
			{
 				Log.v("Cinema", "Exception (CheckDataBaseStatusTask): ", e);
			}
			finally
			{
				// Runs after success or failure. stopSelf() without a start id stops the service
				// even if a thread from a later start is still running.
				CheckDataBaseService.this.stopSelf();
			}

		}
	}
	
}

/*
 * Shows a profile screen with the number of current reservations and a button that opens the
 * purchase history inside the tab group. onCreate shows a "..." placeholder and starts
 * CountHistoryTask, which queries the ORMLite reservation table on a background thread. The task's
 * onPostExecute writes the count through setCountText on the UI thread. Opening the history and
 * going back are both handed to TabbedActivity.group instead of being handled by this activity.
 */
package com.cinema;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cinema.db.Reservation;
import com.cinema.db.ReservationDatabaseHelper;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.List;

import ru.zenlaro.R;

public class UserProfileActivity extends OrmLiteBaseActivity<ReservationDatabaseHelper>
{
	
	@Override
    protected ReservationDatabaseHelper getHelperInternal(Context context) {
		   // The helper is always built from the application context, whichever context is passed
		   // in, including the activity that CountHistoryTask passes.
		   return super.getHelperInternal(getApplicationContext());
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        
        // move focus to the profile layout
        //
        View current = findViewById(R.id.user_profile_layout);
        if (current != null) 
        {
            current.requestFocus();
        }
        
        setCountText("...");
        
        CountHistoryTask task = new CountHistoryTask();
        // The string argument is never read by doInBackground.
        task.execute(new String[] { "" });
    }

    @Override 
    protected void onStart()
    {
    	super.onStart();
    	
    	TextView title = (TextView)findViewById(R.id.title);
    	if (title != null)
    		title.setText(getResources().getString(R.string.title_profile));
    	
		ImageButton image_button = (ImageButton) findViewById(R.id.history_btn);
	    if (image_button != null)
	    {
			image_button.setOnClickListener(new View.OnClickListener() 
			{
					
				public void onClick(View v)
				{
			        Intent intent = new Intent(UserProfileActivity.this, ReservationHistoryActivity.class);		      	
			        intent.putExtra("com.cinema.type", Types.HISTORY);
			        // The history screen is pushed through the shared tab group, and Types.HISTORY
			        // is sent both as the intent extra and as the screen id.
			        TabbedActivity.group.startActivity("History", "История покупок", intent, Types.HISTORY);
				}
			});
	    }
    }
    
	@Override
	public void onBackPressed()
	{
		// Back is passed to the tab group instead of finishing this activity.
		TabbedActivity.group.onBackPressed();
	}
	
	/**
	 * Only the first argument is shown, so a call with no arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setCountText(String ... progress) 
	{
		TextView count = (TextView) findViewById(R.id.history_count);
		if (count != null)
			count.setText(progress[0]);
	}
	
    private class CountHistoryTask extends AsyncTask<String, String, Integer>  
	{

		@Override
		protected Integer doInBackground(String ...arg0) 
		{
			// This stays 0 when the query throws, so a failed count is shown as "0".
			Integer rc = 0;
			
			try 
			{
				Dao<Reservation, Integer> ReservationDao = getHelperInternal(UserProfileActivity.this).getReservationDAO();
	
				QueryBuilder<Reservation, Integer> queryBuilder = ReservationDao.queryBuilder();
					
				// Three status pairs are joined with OR: paid and approved, paid and reserved, and
				// new and reserved.
				Where<Reservation, Integer> where = queryBuilder.where();				
				where.or(
						    where.or(where.and(where.eq("paymentStatus", "paid"), where.eq("reservationStatus", "approved")) , where.and(where.eq("paymentStatus", "paid"), where.eq("reservationStatus", "reserved"))),
						    where.and(where.eq("paymentStatus","new"), where.eq("reservationStatus", "reserved"))
						);
				
				PreparedQuery<Reservation> preparedQuery = queryBuilder.orderBy("date", false).prepare();
							
				List<Reservation> reservationList = ReservationDao.query(preparedQuery);			
				// Every matching row is loaded, and the rows are counted in memory.
				rc = reservationList.size();
				
			} 
			catch (Exception e) 
			{
				Log.v("payments", "Exception (PaymentPhoneTask): "+e.getMessage());
			}
			
			return rc;			
		}
		
	    protected void onProgressUpdate(String ... progress) 
	    {
	    	setCountText(progress[0]);
	    }
	    
		protected void onPostExecute(Integer count) 
		{   	
			// This runs on the UI thread, so the TextView can be updated here.
			setCountText(count.toString());
		}
		
	}

}

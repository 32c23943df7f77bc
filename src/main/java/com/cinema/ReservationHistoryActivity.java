package com.cinema;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cinema.adapter.ReservationHistoryAdapter;
import com.cinema.adapter.SeparatedListAdapter;
import com.cinema.db.Reservation;
import com.cinema.db.ReservationDatabaseHelper;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;

/**
 * Lists the stored reservations from an ORMLite database in dated sections. onCreate gets the DAO
 * and sets the layout, and each onStart runs ReservationHistoryPopulateTask, which queries in the
 * background and then builds a SeparatedListAdapter on the UI thread. A tap opens the success
 * screen for paid reservations and the details screen otherwise. Back presses go to the shared
 * TabbedActivity.group.
 */
public class ReservationHistoryActivity extends OrmLiteBaseActivity<ReservationDatabaseHelper> {
	
	private Dao<Reservation, Integer> reservationDao;
	
	@Override
	protected ReservationDatabaseHelper getHelperInternal(Context context) {
		// The given context is ignored, and the helper is always built from the application
		// context.
		return super.getHelperInternal(getApplicationContext());
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
			
        	// If this throws, reservationDao stays null; the task then fails inside
        	// doInBackground, logs, returns null, and the list stays empty while the progress bar
        	// is still hidden.
        	reservationDao = getHelperInternal(this).getReservationDAO();
				
		} catch (SQLException e) {
			Log.v("Payment History", "Exception: " + e.getMessage());
		}
        
        setContentView(R.layout.history);
        
        TextView title = (TextView) findViewById(R.id.title);
        
		if (title != null)
			title.setText(getResources().getString(R.string.title_history));
        
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        
        View view = findViewById(R.id.history_layout);
        
        if (view != null)
        	view.requestFocus();
        
        try {
			
        	// Runs on every onStart, so the list is rebuilt each time the activity becomes
        	// visible.
        	ReservationHistoryPopulateTask historyPopulateTask = new ReservationHistoryPopulateTask(reservationDao);
			historyPopulateTask.execute(new String[] {});
        	
		} catch (Exception e) {
			Log.v("Payment History", "Exception: " + e.getMessage());
		}
    }
	
	@Override
    protected void onStop() {
		super.onStop();
    }
	
	@Override
    protected void onPause() {
    	super.onPause();
    }
	
	/**
	 * Queries reservations off the UI thread and turns them into the sectioned list when done.
	 */
	private class ReservationHistoryPopulateTask extends AsyncTask<String, String, List<Reservation>> {
		
		private Dao<Reservation, Integer> reservationDao;
		
		private ReservationHistoryPopulateTask(Dao<Reservation, Integer> reservationDao) {
			super();
			this.reservationDao = reservationDao;
		}
		
		@Override
        protected List<Reservation> doInBackground(String... arg0) {
			
			List<Reservation> reservations = null;
			
			try {
				
				QueryBuilder<Reservation, Integer> queryBuilder = reservationDao.queryBuilder();
				// The eq clauses are combined by and/or into: (paid and approved) or (paid and
				// reserved) or (new and reserved).
				Where<Reservation, Integer> where = queryBuilder.where();
				
				where.or(
						where.or(
								where.and(
										where.eq("paymentStatus", "paid"),
										where.eq("reservationStatus", "approved")
								),
								where.and(
										where.eq("paymentStatus", "paid"),
										where.eq("reservationStatus", "reserved")
								)
						),
						where.and(
								where.eq("paymentStatus", "new"),
								where.eq("reservationStatus", "reserved")
						)
				);
				
				// Sorted by the "date" column, newest first.
				PreparedQuery<Reservation> preparedQuery = queryBuilder.orderBy("date", false).prepare();
	            
				reservations = reservationDao.query(preparedQuery);
	            
			} catch (Exception e) {
				Log.v("payments", "Exception (PaymentHistoryPopulateTask): " + e.getMessage());
			}
			
			// Null when the query or DAO access threw.
			return reservations;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			
			
		}
		
		@Override
        protected void onPostExecute(List<Reservation> reservations) {
			
			if (reservations != null) {
				
				ListItemContainer<ListItemObject> listItemObjectContainer = new ListItemContainer<ListItemObject>();
				
				for (Reservation reservation : reservations) {
					listItemObjectContainer.addData(new ListItemObject(reservation));
				}
				
				// Groups the wrapped reservations into a map whose keys become the section headers
				// in makeAdapter.
				Map<String, ArrayList<ListItemObject>> items = listItemObjectContainer.getSortedData();
				
				SeparatedListAdapter adapter = makeAdapter(items);
				
				ListView list = (ListView) findViewById(R.id.list);
				
				// The footer divider is added only once, since this runs after every onStart and
				// would otherwise stack dividers.
				if (list.getFooterViewsCount() == 0) {
					
					ImageView bottom_divider = new ImageView(list.getContext());
					
					bottom_divider.setImageResource(R.drawable.list_divider);
					
					list.addFooterView(bottom_divider, null, false);
				}
				
				list.setAdapter(adapter);
				
				list.setOnItemClickListener(listviewItemClickListener);
				
			}
			
			// Runs whether or not results arrived, so the spinner never stays up.
			hideStatusProgress();
			
		}
		
	}
	
	/**
	 * The clicked item is read through the list's own adapter and cast to Reservation.
	 */
	private AdapterView.OnItemClickListener listviewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			
			ListView listview = (ListView) findViewById(R.id.list);
			
			ListAdapter adapter = listview.getAdapter();
			
			Reservation reservation = (Reservation) adapter.getItem(position);
			
			Integer transactionId = 0;
			
			// A missing transaction id becomes 0; a stored id that isn't numeric makes parseInt
			// throw NumberFormatException.
			if (reservation.getTransactionId() != null) {
				transactionId = Integer.parseInt(reservation.getTransactionId());
			}
			
			Integer reservationId = reservation.getReservationId();
			
			Intent intent;
			
			// Only "paid" opens SuccessScreen; every other status, including null, opens
			// ReservationDetailsActivity.
			if ("paid".equals(reservation.getPaymentStatus())) {
				intent = new Intent(ReservationHistoryActivity.this, SuccessScreen.class);
			} else {
				intent = new Intent(ReservationHistoryActivity.this, ReservationDetailsActivity.class);
			}
			
			intent.putExtra("transactionId", transactionId);
			intent.putExtra("reservationId", reservationId);
			
			// Tells the target screen it was opened from the history list.
			intent.putExtra("com.cinema.history", true);
			
			startActivity(intent);
		}
	};
	
	/**
	 * Builds one adapter section for each map entry, in the map's iteration order, with the entry
	 * key as the header. Each section is sorted in place by date, newest first, and then unwrapped
	 * to its reservations. Items must be ListItemObject, whatever T is declared as, or the casts
	 * throw ClassCastException.
	 */
	public <T extends ListItemInterface> SeparatedListAdapter makeAdapter(Map<String, ArrayList<T>> sortedObjects) {
		
		Iterator<Map.Entry<String, ArrayList<T>>> it = sortedObjects.entrySet().iterator();
		
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		
		while (it.hasNext()) {
			
	        Map.Entry<String, ArrayList<T>> pairs = it.next();
			
	        ArrayList<T> section = pairs.getValue();
	        
	        Collections.sort(section, new Comparator<T>() {
	    		public int compare(T o1, T o2) {
	    			
	    			ListItemObject c1 = (ListItemObject) o1;
	    			ListItemObject c2 = (ListItemObject) o2;
	    			
	    			long first = c1.getReservation().getDate().getTime();
	    			long second = c2.getReservation().getDate().getTime();
	    			
	    			// With first at 2000 ms and second at 1000 ms, this returns -1, so the later
	    			// reservation sorts first.
	    			if (second < first)
	    				return -1;
	    			
	    			if (second > first)
	    				return 1;
	    			
	    			return 0;
	    		}
	        });
	        
	        ArrayList<Reservation> reservations = new ArrayList<Reservation>();
	        
	        for (T itemObject : section) {
	        	reservations.add(((ListItemObject) itemObject).getReservation());
	        }
	        
			String date = pairs.getKey();
			
			adapter.addSection(date, new ReservationHistoryAdapter(this, R.layout.list_item, reservations, (ApplicationContext) getApplication()));
		}
		
		return adapter;
	}
	
	@Override
	public void onBackPressed() {
		TabbedActivity.group.onBackPressed();
	}
	
	private void hideStatusProgress() {
		ProgressBar progressbar = (ProgressBar) findViewById(R.id.status_progress);
		
	    if (progressbar != null)
	    	progressbar.setVisibility(View.GONE);
	}

}

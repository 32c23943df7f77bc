/*
 * Shows the confirmation of a paid booking. onCreate reads the reservation and payment ids from
 * the launching intent's extras, loads the matching Reservation and PaymentForm through ORMLite
 * DAOs, and fills the layout with the movie, showing, cinema, seat, price and payment details. The
 * cinema id, name, address and coordinates are copied into fields at the end of onCreate, and
 * showMapMarkers turns them into a single map marker when the map button is clicked. The poster
 * comes from HttpCache when it is cached, and it is also queued on the application's image loader
 * pool, whose ImageHandler callback sets the drawable.
 */
package com.cinema;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cinema.db.Reservation;
import com.cinema.db.ReservationDatabaseHelper;
import com.cinema.db.ReservedSeat;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.forms.db.PaymentForm;
import ru.privevik.pay.http.HttpCache;
import ru.privevik.pay.http.ImageLoader;
import ru.privevik.pay.services.PaymentService;

public class SuccessScreen extends OrmLiteBaseActivity<ReservationDatabaseHelper>{
	private ApplicationContext applicationContext;
	private Dao<Reservation, Integer> reservationDao;
	private Dao<PaymentForm, Integer> paymentDao;
	/**
	 * Ids from the intent extras, where 0 means absent; once a record is found, onCreate fills in
	 * the one that was not given.
	 */
	private int transactionId = 0;
	private int paymentFormId = 0;
	private int reservationId = 0;
	/**
	 * Copied from the reservation at the end of onCreate and read by showMapMarkers; they keep
	 * these defaults if onCreate returned early.
	 */
	private double longitude = 0.0;
	private double latitude = 0.0;
	private int cinema_id = 0;
	private String cinema_name = "";
	private String cinema_address = "";
	private String cinema_description = "";
	/**
	 * Inserted in place of the hidden characters of the payment source.
	 */
	private String tripleStars = "***";
	/**
	 * Set from the com.cinema.history extra; when true, back uses the default behaviour instead of
	 * opening the movies tab.
	 */
	private boolean history = false;
	

	@Override
	protected ReservationDatabaseHelper getHelperInternal(Context context) {
		// Always hands the application context to ORMLite's helper lookup, whatever context the
		// caller passes.
		return super.getHelperInternal(getApplicationContext());
	};

	
	@Override
	protected void onStart() {
		super.onStart();
	}

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Reservation reservation;
		PaymentForm payment_form = null;
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_screen);
        
        applicationContext = (ApplicationContext) this.getApplication();

        Bundle extras = getIntent().getExtras();
        if(extras != null){
        	transactionId = extras.getInt("transactionId");
        	paymentFormId = extras.getInt("id");
        	reservationId = extras.getInt("reservationId");
        	history = extras.getBoolean("com.cinema.history");
        }
        
        reservation = null;
        try {
			reservationDao = getHelperInternal((Context) this).getReservationDAO();
			// A reservation id takes precedence over a transaction id; with neither, reservation
			// stays null.
			if(reservationId != 0){
				reservation = ReservationDetailsActivity.getReservationById(reservationDao, reservationId);
			}
			else{
				if(transactionId != 0){
					reservation = ReservationDetailsActivity.getReservationByTransactionId(reservationDao, transactionId);
				}
			}
			if(reservation != null){
				// Sets reservationId when the record was found by its transaction id.
				reservationId = reservation.getReservationId();
			}
		} catch (SQLException e) {
			// A database failure is only logged; reservation stays null and the redirect below
			// handles it.
			Log.v("Cinema", "Cannot get reservation " +e.getMessage());
		}

        
        try {
            paymentDao = getHelperInternal(this).getPaymentFormDAO();
            payment_form = PaymentService.getPaymentForm(paymentDao, paymentFormId, transactionId);
            // The form is looked up by its own id and by the transaction id; when it was found
            // without a form id, the found id is kept.
            if(paymentFormId == 0 && payment_form != null){
            	paymentFormId = payment_form.getId();
            }
        }
        catch (SQLException e)
        {
            Log.v("payments", "Exception (PaymentHistoryDetailedActivity): " + e.getMessage());
        }      
        
        // Without either record there is nothing to show, so the user is sent to the movies tab
        // (child_activity Types.MOVIES in TabbedActivity) and this screen closes. This also covers missing
        // extras, where every id stays 0 and no lookup runs.
        if(reservation == null || payment_form == null){
			Intent intent = new Intent(this, TabbedActivity.class);
			intent.putExtra("child_activity", Types.MOVIES);
			startActivity(intent);
			finish();
			return;
		}
		
		TextView movieTitleView = (TextView)findViewById(R.id.movie_title);
		if(movieTitleView != null){
			movieTitleView.setText(reservation.getMovieTitle());
		}
		loadImage(R.id.poster_success, reservation.getPosterURL());
		CloseableIterator<ReservedSeat> it;
		List<ReservedSeat> seats = new ArrayList<ReservedSeat>();
		// The seats come from ORMLite's lazy collection, whose iterator holds a database cursor;
		// it is drained into a list and closed in finally, so the cursor is released even if
		// reading fails.
		it = reservation.getReservedSeats().iterator();
		try{
			while(it.hasNext()){
				ReservedSeat seat = it.next();
				seats.add(seat);
			}
		}
		finally{
			try {
				it.close();
			} catch (SQLException e) {
				Log.v("payments", "Exception (PaymentHistoryDetailedActivity): " + e.getMessage());
			}
		}
		String hallName = "";
		// The first seat's hall name is used for the whole showing; with no seats, the showing
		// line ends in a comma and a space.
		if(seats.size() > 0){
			hallName = seats.get(0).getHallName();
		}
		TextView dateView = (TextView)findViewById(R.id.movie_showing);
		if(dateView != null){
			dateView.setText(reservation.getDateString() + ", " + hallName);
		}
		TextView cinemaTitle = (TextView)findViewById(R.id.cinema_title);
		if(cinemaTitle != null){
			cinemaTitle.setText(reservation.getCinemaName());
		}
		TextView cinemaAddressView = (TextView)findViewById(R.id.cinema_address);
		if(cinemaAddressView != null){
			cinemaAddressView.setText(reservation.getAddress());
		}
		String row, number;
		int price = 0;
		// Groups seat numbers by row, in the order the seats arrive, while summing their prices as
		// integers; seats 3 and 4 in row 5 at 300 plus seat 1 in row 6 at 250 give {5:[3,4],
		// 6:[1]} and a price of 850.
		HashMap<String, ArrayList<String>> rows = new HashMap<String, ArrayList<String>>();
		for(ReservedSeat seat: seats){
			row = seat.getRow();
			number = seat.getNumber();
			if(rows.get(row) == null){
				rows.put(row, new ArrayList<String>());
			}
			rows.get(row).add(number);
			price += Integer.parseInt(seat.getSeatPrice());
		}
		CharSequence seatText= "";
		int rowsCount = 1;
		// HashMap gives no row order. rowsCount is the 1-based position of the current row, so ";
		// " follows every row but the last; with two rows, 2 > 1 adds it after the first, and 2 >
		// 2 leaves the second bare.
		for(String key : rows.keySet()){
			String delimiter = "";
			if(rows.keySet().size() > rowsCount){
				delimiter = "; ";
			}
			String s = "";
			// The plural word is used only for rows with more than one seat.
			if(rows.get(key) != null && rows.get(key).size() > 1){
				s = ", места ";
			}
			else{
				s = ", место ";
			}
			seatText = seatText + "Ряд " + key
					+ s
					+ ConfirmTicketsActivity.listToString(rows.get(key))
					+ delimiter;
			rowsCount++;
		}
		TextView seatView = (TextView)findViewById(R.id.tickets_info);
		if(seatView != null){
			seatView.setText(seatText);
		}
		TextView seats_price = (TextView)findViewById(R.id.seats_price);
		if(seats_price != null){
			seats_price.setText(new StringBuilder().append(price).append(" р.").toString());
		}
		
        TextView reservationIdtxt = (TextView)findViewById(R.id.reservationId);
        if(reservationIdtxt != null){
        	reservationIdtxt.setText(reservation.getReservationCode());
        }
        
		TextView paymentIdText = (TextView)findViewById(R.id.payment_id);
		if(paymentIdText != null){
			paymentIdText.setText("№ платежа: " + payment_form.getTransactionId());
		}
		TextView paymentClientIdText = (TextView)findViewById(R.id.payment_client_id);
		if(paymentClientIdText != null && payment_form.getClientIdFieldValue() != null){
			// Mask characters 3..5 of the payment source
			String paymentSource = payment_form.getClientIdFieldValue();
			// For a 10-character source, characters 0–2 and 6–9 are kept and the three stars
			// replace 3–5, so the length stays 10.
			String paymentSourcePrefix = paymentSource.substring(0, 3);
			String paymentSourcePostfix = paymentSource.substring(6, paymentSource.length());
			paymentSource = paymentSourcePrefix + tripleStars +paymentSourcePostfix;
			paymentClientIdText.setText("Источник оплаты: " + paymentSource);
			// Made visible only here, when the form holds a client id value.
			paymentClientIdText.setVisibility(View.VISIBLE);
		}
        
		Button button = (Button)findViewById(R.id.show_on_map_all);
		if(button != null){
			button.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) {
					showMapMarkers();
				}
			});
		}
			
		// A click on the map button can only be handled after onCreate returns, so these copies
		// are set by the time showMapMarkers reads them.
		cinema_id = reservation.getCinemaId();
		cinema_name = reservation.getCinemaName();
		cinema_address = reservation.getAddress();
		longitude = reservation.getLongitude();
		latitude = reservation.getLatitude();
    }
	
	/**
	 * When HttpCache already holds the URL, the cached copy is shown at once; any non-blank URL is
	 * also queued on the loader pool, so the view can be set twice. The one-element array only
	 * holds the view.
	 */
	private void loadImage(int view_id, String url)
	{
		final ImageView images[] = new ImageView[1];
		images[0] = (ImageView)findViewById(view_id);
		
		if (url != null && url.trim().length() > 0 && images[0] != null && HttpCache.getInstance().cached(url)) {
			InputStream input_stream = null;
			
			try {
				input_stream = HttpCache.getInstance().get(url);
				// Decoding errors are logged, and the view keeps its previous image.
				if(input_stream != null) images[0].setImageDrawable(Drawable.createFromStream(input_stream, "src"));
			} catch (Exception e) {
				Log.v("payments", "Exception (PaymentHistoryDetailedActivity - loadImage): " + e.getMessage());
			} finally {
				// The stream is closed in finally whether or not decoding succeeded.
				try {
					if(input_stream != null) 
					{
						input_stream.close();
					}
				} catch (IOException e) {
					Log.v("payments", "PaymentHistoryDetailedActivity - loadImage: cannot close stream");
				}	
			}
		}
		
		if(url != null && url.trim().length() > 0)
		applicationContext.getImageLoaderPoolInstance().addTask(url, new ImageHandler(images[0], url));
	}
	
	/**
	 * Tags the view with its URL, so that requestFinished applies a loaded image only while that
	 * URL is still the view's tag and a later load for the same view is not overwritten by an
	 * older one.
	 */
	private class ImageHandler implements ImageLoader.Handler
	{
		private ImageView iv_;
		
		public ImageHandler(ImageView iv, String url)
		{
			iv_ = iv;
			iv_.setTag(url);
		}

		@Override
		public void requestFinished(Drawable image, String url, String error) 
		{
			if(image != null && iv_.getTag().equals(url)) iv_.setImageDrawable(image);
		}

		@Override
		public int getId() {
			// Uses the view's hash code as the handler id, so handlers for the same view share an
			// id.
			return iv_.hashCode();
		}
	}
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		// Menu item ids are Types values, passed on as child_activity so that TabbedActivity's
		// onNewIntent picks the tab; this screen stays open.
		Intent intent = new Intent(this, TabbedActivity.class);
		intent.putExtra("child_activity", item.getItemId());
		startActivity(intent);
        return true;
    }
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
        // The item ids also serve as the order, so the menu follows the Types values.
        menu.add(Menu.NONE, Types.MOVIES, Types.MOVIES, 
        		getResources().getString(R.string.title_movies)).setIcon(R.drawable.menu_selected_movies);
        menu.add(Menu.NONE, Types.CINEMAS, Types.CINEMAS, 
        		getResources().getString(R.string.title_cinemas)).setIcon(R.drawable.menu_selected_cinema);
        menu.add(Menu.NONE, Types.PROFILE, Types.PROFILE, 
        		getResources().getString(R.string.title_profile)).setIcon(R.drawable.menu_selected_tickets);
        menu.add(Menu.NONE, Types.HELP, Types.HELP, 
        		getResources().getString(R.string.title_help)).setIcon(R.drawable.menu_selected_help);
        return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Builds a one-item marker list for the booked cinema from the fields set in onCreate; since
	 * there is exactly one marker, the centring extra is set.
	 */
	public void showMapMarkers()
	{		
		ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
		MapMarker marker = new MapMarker();
		marker.longitude = longitude;
		marker.latitude = latitude;
		marker.title = cinema_name;
		marker.description = cinema_address;
		marker.url = "cinemas";
		marker.id = cinema_id;
		marker.type = Types.CINEMAS;		
		markers.add(marker);

		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("com.cinema.markers", markers);
		if(markers.size() == 1) intent.putExtra("com.cinema.first_marker_center", true);		
		startActivity(intent);
	}
	
	
	@Override
	public void onBackPressed() 
	{
		// Opened from the reservation history, back returns there; otherwise back opens the movies
		// tab in TabbedActivity.
		if(history){
			super.onBackPressed();
		}
		else{
			Intent intent = new Intent(this, TabbedActivity.class);
			intent.putExtra("child_activity", Types.MOVIES);
			startActivity(intent);
		}
	}
	
	
}

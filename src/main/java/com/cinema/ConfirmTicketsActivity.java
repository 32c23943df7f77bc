/*
 * Shows a screen for confirming and paying for chosen cinema seats. onCreate either fetches the
 * schedule entry through JSONLoader or, when an entry came in the intent, hands it straight to the
 * inner Handler. The Handler fills the views, builds the seat summary and total price, and wires
 * the pay button, which posts a reservation request. A successful reply goes to
 * SaveReservationInfoTask, whose background call to persistReservationInfo stores the reservation
 * and its seats with ORMLite, cancels other unpaid reservations and starts the payment screen. The
 * phone and email entered are kept in shared preferences and prefilled on the next visit.
 */
package com.cinema;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cinema.db.Reservation;
import com.cinema.db.ReservationDatabaseHelper;
import com.cinema.db.ReservedSeat;
import com.cinema.helper.Alert;
import com.cinema.helper.ImageUrl;
import com.cinema.http.POSTRequest;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.HttpCache;
import ru.privevik.pay.http.ImageLoader;
import ru.privevik.pay.http.JSONLoader;

public class ConfirmTicketsActivity extends OrmLiteBaseActivity<ReservationDatabaseHelper>{
	
	/**
	 * Schedule id taken from the intent. It builds the schedules/%d request path, goes into the
	 * reservation body as scheduleId and is passed on to the payment screen.
	 */
	private int id_;
	/**
	 * Schedule entry as a string map whose "movie" and "cinema" values are JSON text.
	 * requestFinished sets it, and persistReservationInfo reads it again after the reservation
	 * reply, so it must hold the rendered entry by then.
	 */
	private HashMap<String, String> map_;
	/**
	 * Each element is JSON object text carrying at least row, number, price and id for one chosen
	 * seat.
	 */
	private ArrayList<String> seats;
	private ApplicationContext applicationContext;
	/**
	 * Pattern used to parse the reply's startTime; the trailing Z accepts a numeric offset such as
	 * +0300.
	 */
	public static String patternDate = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final String SERVICE_ID 			= "service_id"; 
	private static final String PARTNER_ID 			= "partner_id";

	private static final String PAYMENT = "payment";
	/**
	 * Milliseconds to wait before the single retry of the reservation insert.
	 */
	private static final int PAUSE = 15000;
	private static final String RESERVATION_FAILED = "Резервация не удалась";

	/**
	 * A phone of this length in the reply loses its first character before storing, e.g.
	 * 79161234567 becomes 9161234567, the form the user typed.
	 */
	private static final int PHONE_LENGTH = 11;
	private static final String PHONE_PREFIX = "7";

    @Override
    protected ReservationDatabaseHelper getHelperInternal(Context context) {
        // The passed context is ignored and the helper is always built on the application context.
        // This also applies to the call from persistReservationInfo, which passes getContext().
        return super.getHelperInternal(getApplicationContext());
    }
    
    
	/**
	 * Starts on the loading layout; the confirm layout replaces it only once the handler receives
	 * data without an error.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		applicationContext = (ApplicationContext)getApplication();
		Bundle extras = getIntent().getExtras();
		if (extras!=null) {
			id_ 			= extras.getInt("com.cinema.id");
			map_ 			= (HashMap<String, String>) extras.get("com.cinema.properties");
			seats 			= (ArrayList<String>) extras.get("com.cinema.seatsinfo");
		}
		
		// When a map came in the intent, the handler is called at once with a one-element list and
		// an empty error, so both paths reach the same rendering code.
		Handler handler = new Handler();
		if (map_==null) {
			JSONLoader request = new JSONLoader(getResources().getString(R.string.cinema_service_url), getResources().getString(R.string.cinema_cookie_domain), handler, (ApplicationContext)getApplication(), getResources().getString(R.string.cinema_auth_header_data));
			// The path is relative to the service URL, e.g. id 42 gives "schedules/42".
			request.execute(new String[]{String.format("schedules/%d", id_)});
		} else {
			List<HashMap<String, String>> output = new Vector<HashMap<String,String>>();
			output.add(map_);
			handler.requestFinished(output, "");
		}
	}
	
	/**
	 * Receives the schedule entry, either from JSONLoader or directly from onCreate, and builds
	 * the whole confirm screen from it.
	 */
	class Handler implements JSONLoader.Handler {
		@Override
		public void requestFinished(final List<HashMap<String, String>> output, String error) {
			// A non-empty error shows a dialog and leaves the loading layout in place; an empty or
			// null list with no error does nothing.
			if (error!=null && !error.equals("")) {
    			Alert.showDialog(ConfirmTicketsActivity.this, error);
    		} else if (output!=null && output.size() > 0) {
    			setContentView(R.layout.confirm_tickets);
    			// Only the first entry is used, and it replaces map_ so later steps read the
    			// loaded data.
    			map_ = output.get(0);
    			try {
					// A missing "title" or "poster" throws JSONException, which skips straight to
					// the outer catch and leaves the remaining views and the pay button unset.
					JSONObject movie = new JSONObject(map_.get("movie"));
					TextView movie_title;
					movie_title = (TextView) findViewById(R.id.movie_title);
					if (movie_title != null)
						movie_title.setText(movie.getString("title"));
					
					String image_url = ImageUrl.get(
							applicationContext
									.getContext().getResources()
									.getString(R.string.cinema_images_url),
							movie.getString("poster"), "128x128");
					loadImage(R.id.poster_confirm, image_url);
					
					TextView title;
					title = (TextView) findViewById(R.id.title);
					if (title != null)
						title.setText(getResources().getString(R.string.title_ticket_buy));
					String date = map_.get("date");
					String time = map_.get("time");

					TextView movie_showing;
					movie_showing = (TextView) findViewById(R.id.movie_showing);
					if (movie_showing != null)
						movie_showing.setText(date + " " + time + ", " + map_.get("hall"));
	
					JSONObject cinema = new JSONObject(map_.get("cinema"));
					TextView cinema_title;
					cinema_title = (TextView) findViewById(R.id.cinema_title);
					if (cinema_title != null)
						cinema_title.setText(cinema.getString("title"));
					TextView cinema_address;
					cinema_address = (TextView) findViewById(R.id.cinema_address);
					if (cinema_address != null)
						cinema_address.setText(cinema.getString("address"));
					
					final Button buttonBuy = (Button) findViewById(R.id.buy_tickets_btn);
					
					final EditText mobileView = (EditText) findViewById(R.id.mobile_number);
					String previousMobile = getPreferablePhoneNumber(ConfirmTicketsActivity.this);
					if (mobileView != null){
						// Keeps the soft keyboard hidden when the screen opens, even though the
						// phone field is present.
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

						// getPreferableProperty returns "" when nothing was saved, so only a
						// stored non-blank value is prefilled.
						if(previousMobile != null && previousMobile.trim().length() > 0){
							mobileView.setText(previousMobile);
						}
						
						PhoneWatcher phoneTextWatcher = new PhoneWatcher();
						phoneTextWatcher.setMandatory(false);
						phoneTextWatcher.setEditView(mobileView);
						phoneTextWatcher.setBtnConfirm(buttonBuy);
						

						
						mobileView.addTextChangedListener(phoneTextWatcher);

						// The same hint toast is shown on a click and on gaining focus, so it
						// appears on the first tap as well as on later taps.
						mobileView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Toast toast = Toast.makeText(ConfirmTicketsActivity.this, getResources().getString(R.string.mobile_confirm_text), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
								toast.show();
							}
						});


						mobileView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View arg0, boolean hasFocus) {
								if (hasFocus) {
									Toast toast = Toast.makeText(ConfirmTicketsActivity.this, getResources().getString(R.string.mobile_confirm_text), Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
									toast.show();

								}

							}
						});

					}
					
					
					String previousEMail = getPreferableEMail(ConfirmTicketsActivity.this);
					final EditText emailView = (EditText) findViewById(R.id.email);
					if (emailView != null){
						if(previousEMail != null && previousEMail.trim().length() > 0){
							emailView.setText(previousEMail);
						}
						
						emailView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Toast toast = Toast.makeText(ConfirmTicketsActivity.this, getResources().getString(R.string.email_confirm_text), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
								toast.show();
							}
						});

						emailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View arg0, boolean hasFocus) {
								if (hasFocus) {
									Toast toast = Toast.makeText(ConfirmTicketsActivity.this, getResources().getString(R.string.email_confirm_text), Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
									toast.show();
								}
							}
						});

					}
					
					int price = 0;

					// Groups seat numbers by row and sums prices. For example, row 5 seats 3 and 4
					// at 300 each plus row 6 seat 1 at 350 give {5:[3,4], 6:[1]} and a price of
					// 950.
					HashMap<String, ArrayList<String>> rows = new HashMap<String, ArrayList<String>>();
					for (String seats_info : seats) {
						JSONObject mapObj = new JSONObject(seats_info);
						String row = mapObj.getString("row");
						String number = mapObj.getString("number");
						if (rows.get(row)==null)
							rows.put(row, new ArrayList<String>());
						
						rows.get(row).add(number);
						price+=Integer.parseInt(mapObj.getString("price"));
					}
							
					CharSequence seat_list = "";
					int row_size = 1;
					// Builds text such as "Ряд 5, места 3,4; Ряд 6, место 1". The plural word is
					// used when a row has more than one seat. HashMap gives no fixed row order.
					for (String row : rows.keySet()) {
						if (rows.keySet().size() > 1 || (rows.get(row)!=null && rows.get(row).size() > 1))
							;
						seat_list+="Ряд "+row+(rows.get(row)!=null && rows.get(row).size() > 1?", места ":", место ")+listToString(rows.get(row))+(rows.keySet().size()>row_size?"; ":"");
						// row_size counts the rows written so far, so "; " follows every row
						// except the last.
						row_size++;
					}
					TextView tickets_info;
					tickets_info = (TextView) findViewById(R.id.tickets_info);
					if (tickets_info != null)
						tickets_info.setText(seat_list);
					TextView seats_price;
					seats_price = (TextView) findViewById(R.id.seats_price);
					if (seats_price != null)
						seats_price.setText((Integer.toString(price))+" р.");
					
					if (buttonBuy != null) {
						// Button label and handler are set here, so the button works only after
						// the data above parsed.
						buttonBuy.setText("Оплатить");
						buttonBuy.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
	
								try{
									// The progress panel is shown before validation and hidden
									// again on the missing-contact path and on a failed reply.
									showStatusProgress();
									
									String phone = null;
									String email = null;
									
									if (mobileView != null){
										phone = mobileView.getText().toString();
									}
									
									if (emailView != null){
										email = emailView.getText().toString();
									}
									
									// At least one of phone or email must be non-blank; otherwise
									// a non-cancelable dialog with a close button appears and
									// nothing is sent.
									if((phone==null || phone.trim().length() == 0) && (email==null || email.trim().length() == 0)){
										
										hideStatusProgress();
										AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmTicketsActivity.this);
										builder.setTitle(getResources().getString(R.string.error_dialog_caption))
										       .setMessage(getResources().getString(R.string.alert_confirm_text))
										       .setCancelable(false)
										       .setNegativeButton(getResources().getString(R.string.close_button), new DialogInterface.OnClickListener() {
									           public void onClick(DialogInterface dialog, int id) {
									                dialog.cancel();
									           }
										       });
										
										AlertDialog alert = builder.create();
										alert.show();
										
									}else{
										
										// The request body holds the schedule id, an array of seat
										// ids, the phone, the email and the seats.
										JSONObject reserve_req = new JSONObject();
										JSONArray seats_arr = new JSONArray();
										
										for (String seats_info : seats) {
											JSONObject mapObj = new JSONObject(seats_info);
											seats_arr.put(mapObj.getInt("id"));
										}
										reserve_req.put("scheduleId", id_);
										// A non-blank phone gets "7" prepended, e.g. 9161234567 is
										// sent as 79161234567; a blank one is sent as typed.
										reserve_req.put("phone", (phone!=null && phone.trim().length() > 0)?"7"+phone:phone);
										reserve_req.put("email", email);
										reserve_req.put("seats", seats_arr);
	
										//реализация пост запроса на резервацию
										
										POSTRequest request = new POSTRequest(new POSTRequest.Handler(){
											@Override
											public void requestFinished(String output, int responce_code, String error) {
												try {
									    			// A statusText in the JSON reply replaces the error,
									    			// except when it is the literal string "null".
									    			// Output that is not JSON is only logged.
									    			JSONObject fromJson = new JSONObject(output);
									    			
									    			if (fromJson.has("statusText")){
									    				String err = fromJson.getString("statusText");
									    				if(!err.equals("null")){
									    					error = err;
									    				}
									    			}
												} catch(Exception e) {
													Log.v("ConfirmTicketActivity", "POST registration request is finished", e);
									    		}
												
												// Success needs non-null output, no error text and
												// HTTP 200. Storing then runs on a background task,
												// and the progress panel stays visible.
												if(output != null && (error == null || error.trim().length() == 0) && 200 == responce_code){
									    			SaveReservationInfoTask task = new SaveReservationInfoTask(output, applicationContext.getContext());
									    			task.execute(new String[]{""});
												}else{
													// The generic failure text is used unless the
													// request or the reply supplied an error message.
													String errString = RESERVATION_FAILED;
													
													if(error != null && error.trim().length() != 0){
														errString = error;
													}

													hideStatusProgress();
									    			Alert.showDialog(ConfirmTicketsActivity.this, errString, true);
												}

											}
	
										}, getResources().getString(R.string.cinema_service_url), 
											getResources().getString(R.string.cinema_cookie_domain), 
											getResources().getString(R.string.cinema_auth_header_data), 
											applicationContext);
										
										// The body must be set before execute. The argument is the
										// path "reservation".
										request.setData(reserve_req.toString());
										request.execute(new String[]{"reservation"});

										// Contact details are saved as soon as the request is
										// sent, whatever its outcome.
										savePhoneNumber(ConfirmTicketsActivity.this, phone);
										saveEMail(ConfirmTicketsActivity.this, email);
									}
								} catch(JSONException e) {
					    			Log.v(ConfirmTicketsActivity.class.getSimpleName(), "POSTRequest", e);
					    		}
							}
						});
					}
    			} catch(JSONException e) {
	    			Log.v(ConfirmTicketsActivity.class.getSimpleName(), "POSTRequest", e);
	    		}
			}
		}

		@Override
		public void registrationRequired(String error) {
			
		}	
		
		/**
		 * A cached copy, if present, is drawn at once and its stream closed in finally. The URL is
		 * then queued with the image loader pool regardless, and ImageHandler sets the fresh
		 * drawable.
		 */
		private void loadImage(int view_id, String url) {
			InputStream d = null;
			ImageView iv = (ImageView)findViewById(view_id);
	 		try {
	 			if (url!=null && url.trim().length() > 0 && iv!=null && HttpCache.getInstance().cached(url)) {
	 				d = HttpCache.getInstance().get(url);
	 				if (d !=null) {
	     	 			iv.setImageDrawable(Drawable.createFromStream(d, "src"));
	     	 		}
	 			}
	 		} catch(Exception ex) {
	 			Log.v("payments", "Exception (PaymentHistoryDetailedActivity - loadImage): " +ex.getMessage());
	 		} finally {
	 			try {
	 				if (d!=null) {
	 					d.close();
	 				}
	 			} catch(IOException e) {
	 				Log.v("payments", "PaymentHistoryDetailedActivity - loadImage: cannot close stream");
	 			}
	 		}
	 		if (url!=null && url.trim().length() > 0) {
	 			applicationContext.getImageLoaderPoolInstance().addTask(url, new ImageHandler(iv, url));
	 		}
		}
		
	}
	
	/**
	 * The panel exists only in the confirm layout, so the null check makes this a no-op on the
	 * loading layout.
	 */
	private void hideStatusProgress() {
		LinearLayout progressbar = ((LinearLayout) findViewById(R.id.status_progress));
		if (progressbar!=null) {
			progressbar.setVisibility(View.GONE);
		}
	}
	
	private void showStatusProgress() {
		LinearLayout progressbar = ((LinearLayout) findViewById(R.id.status_progress));
		if (progressbar!=null) {
			progressbar.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Hides a panel left visible by the pay button whenever the activity becomes visible
		// again.
		hideStatusProgress();
	}
	
	@Override 
	protected void onRestart() {
		super.onRestart();
		hideStatusProgress();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Puts a loaded image into the view if the view is still tagged with the same URL.
	 */
	private class ImageHandler implements ImageLoader.Handler{
		private ImageView iv_;
		/**
		 * Tagging the view here means a later handler for the same view retags it, and results for
		 * the older URL are then ignored in requestFinished.
		 */
		public ImageHandler(ImageView iv, String url) {
			this.iv_ = iv;
			iv.setTag(url);
		}
		
		public void requestFinished(Drawable drawable, String url, String error) {
			if (drawable!=null && iv_.getTag().equals(url)) {
				iv_.setImageDrawable(drawable);
			}
		}
		
		public int getId() {
			// The id is derived from the target view's hashCode.
			return iv_.hashCode();
		}
	}
	
	/**
	 * Runs persistReservationInfo off the UI thread with the raw reply; the execute arguments are
	 * ignored.
	 */
	private class SaveReservationInfoTask extends AsyncTask<String, String, Integer> {
		private String output;
		private Context context;

		public SaveReservationInfoTask(String output, Context context){
			this.context = context;
			this.output = output;
		}
		
		@Override
		protected Integer doInBackground(String... params){
			int result = persistReservationInfo(output, context);
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result){
			// Any non-zero result shows the generic failure dialog on the UI thread.
			if(result != 0){
				Alert.showDialog(ConfirmTicketsActivity.this, RESERVATION_FAILED);
			}
		}
	}
	
	/**
	 * Parses the reservation reply and stores it and its seats, cancels other pending
	 * reservations, then opens the payment form. It returns 0 when done or when nothing applies,
	 * and 1 when the reservation is not reserved or any exception occurs.
	 */
	private int persistReservationInfo(String reservationResponse, Context context){
		int result = 0;
		try {
			
			JSONObject reservationResponseJSONObj = new JSONObject(reservationResponse);
			
			String usernameOrPhone = null;
			
			// A status other than integer 0 returns 0 without storing anything, so no failure
			// dialog follows.
			if(reservationResponseJSONObj.get("status") == null || ((Integer)reservationResponseJSONObj.get("status")) != 0){
				return result;
			}
			
			Reservation reservation = new Reservation();
			
			if(!reservationResponseJSONObj.isNull("id")){
				reservation.setReservationId((Integer)reservationResponseJSONObj.get("id"));
			}
			
			if(!reservationResponseJSONObj.isNull("statusText")){
				reservation.setStatusText((String)reservationResponseJSONObj.get("statusText"));
			}
			
			reservation.setOperationStatus(reservationResponseJSONObj.getInt("status"));
			

			// Storing and the payment step happen only when the reply contains a "reservation"
			// object.
			if(!reservationResponseJSONObj.isNull("reservation")){
				
				// Address and coordinates come from the schedule entry's cinema JSON, whose
				// "location" value is itself JSON text.
				JSONObject cinema = new JSONObject(map_.get("cinema"));
				String address = cinema.getString("address");
				reservation.setAddress(address);
				JSONObject location = new JSONObject(cinema.getString("location"));
				reservation.setLongitude(location.getDouble("longitude"));
				reservation.setLatitude(location.getDouble("latitude"));
					
				JSONObject reservationInfoJSONObj = reservationResponseJSONObj.getJSONObject("reservation");
				
				String datetime = reservationInfoJSONObj.getString("startTime");
				SimpleDateFormat sdf = new SimpleDateFormat(patternDate, new Locale("ru_RU"));
				Date showinTime = sdf.parse(datetime);
				reservation.setDate(showinTime);
				
				String showingDate = map_.get("date");
				String showingTime = map_.get("time");
				// Keeps the schedule's own date and time text next to the parsed start time, e.g.
				// "2x.xx 19:30".
				reservation.setDateString(showingDate + " " + showingTime);
				
				String reservationStatus = (String)reservationInfoJSONObj.get("reservationStatus");
				// A status other than "reserved" returns 1. A missing payment object makes
				// getJSONObject throw, which the outer catch also turns into 1.
				if(!"reserved".equals(reservationStatus) || reservationResponseJSONObj.getJSONObject("payment") == null){
					return 1;
				}
					
				reservation.setReservationStatus((String)reservationInfoJSONObj.get("reservationStatus"));
				
				reservation.setPaymentStatus((String)reservationInfoJSONObj.get("paymentStatus"));
				
				if(!reservationInfoJSONObj.isNull("price")){
					// The integer price is stored as text.
					reservation.setPrice(JSONObject.numberToString(reservationInfoJSONObj.getInt("price")));
				}
				
				if(!reservationInfoJSONObj.isNull("transactionId")){
					reservation.setTransactionId((String)reservationInfoJSONObj.get("transactionId"));
				}
				
				reservation.setMovieId((Integer)reservationInfoJSONObj.get("movieId"));

				reservation.setMovieTitle((String)reservationInfoJSONObj.get("movieTitle"));

				reservation.setCinemaId((Integer)reservationInfoJSONObj.get("cinemaId"));

				reservation.setCinemaName((String)reservationInfoJSONObj.get("cinemaName"));

				reservation.setScheduleId((Integer)reservationInfoJSONObj.get("scheduleId"));
				
				if (!reservationInfoJSONObj.isNull("phone")){
					usernameOrPhone = (String)reservationInfoJSONObj.get("phone");
					
					if(usernameOrPhone.length() == PHONE_LENGTH){
						usernameOrPhone = usernameOrPhone.substring(1);
					}
					
					reservation.setPhone(usernameOrPhone);
				}
				
				if (!reservationInfoJSONObj.isNull("email")){
					reservation.setEmail((String)reservationInfoJSONObj.get("email"));
					
					// Without a phone, the email becomes the client id passed to the payment form.
					if(usernameOrPhone == null){
						usernameOrPhone = (String)reservationInfoJSONObj.get("email");
					}
				}
				
				if(!reservationInfoJSONObj.isNull("reservationCode")){
					reservation.setReservationCode((String)reservationInfoJSONObj.get("reservationCode"));
				}
				
				if(!reservationInfoJSONObj.isNull("ticketURL")){
					reservation.setTicketURL((String)reservationInfoJSONObj.get("ticketURL"));
				}
				
				// A poster that cannot be resolved is only printed; the reservation is still
				// stored without a poster URL.
				try {
	    			JSONObject movie = new JSONObject(map_.get("movie"));
					String poster = movie.getString("poster");
					String image_url = ImageUrl.get(getResources().getString(R.string.cinema_images_url), 
							poster, "128x128");
					reservation.setPosterURL(image_url);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Dao<Reservation, Integer> reservationDao;
				// On SQLException the insert is retried once after PAUSE. A second failure reaches
				// the outer catch and yields 1.
				try {
					reservationDao = getHelperInternal(context).getReservationDAO();
					reservationDao.create(reservation);
				} catch (SQLException e) {
					Thread.sleep(PAUSE);
					reservationDao = getHelperInternal(context).getReservationDAO();
					reservationDao.create(reservation);
				}
				
				
				Dao<ReservedSeat, Integer> reservedSeatDao = getHelperInternal(context).getReservedSeatDAO();

				JSONArray reservedSeatsArrayJSONObj = reservationInfoJSONObj.getJSONArray("seats");
				
				for(int i = 0; i < reservedSeatsArrayJSONObj.length(); i++){
					JSONObject reservedSeatJSONObj = (JSONObject)reservedSeatsArrayJSONObj.get(i);
					
					// Each seat row is linked to the reservation just created, so the
					// reservation's id must already be set.
					ReservedSeat reservedSeat = new ReservedSeat(reservation);
					
					if(!reservedSeatJSONObj.isNull("seatCaption")){
						reservedSeat.setSeatCaption((String)reservedSeatJSONObj.get("seatCaption"));
					}
					
					if(!reservedSeatJSONObj.isNull("seatPrice")){
						reservedSeat.setSeatPrice((String)reservedSeatJSONObj.get("seatPrice"));
					}
					
					// Missing or wrongly typed hallId, sectionId, seatId, row or number fields
					// throw and end the whole method with 1.
					reservedSeat.setHallId((Integer)reservedSeatJSONObj.get("hallId"));
					
					reservedSeat.setHallName((String)reservedSeatJSONObj.get("hallName"));
					
					reservedSeat.setSectionId((Integer)reservedSeatJSONObj.get("sectionId"));
					
					reservedSeat.setSectionName((String)reservedSeatJSONObj.get("sectionName"));
					
					reservedSeat.setSeatId((Integer)reservedSeatJSONObj.get("seatId"));
					
					reservedSeat.setRow((String)reservedSeatJSONObj.get("row"));
					reservedSeat.setNumber((String)reservedSeatJSONObj.get("number"));
					
					reservedSeatDao.create(reservedSeat);
				}
				
				// Every other reservation still reserved with paymentStatus "new" gets both
				// columns set to "cancelled". The just-created row is excluded by its id. A
				// failure here is only logged.
				try {
					UpdateBuilder<Reservation, Integer> updateBuilder_ = reservationDao.updateBuilder();
			        updateBuilder_.updateColumnValue("reservationStatus", "cancelled");
			        updateBuilder_.updateColumnValue("paymentStatus", "cancelled");
			        Where<Reservation, Integer> where = updateBuilder_.where();
			        where.and(where.and(where.eq("paymentStatus", "new"), where.eq("reservationStatus", "reserved")),
			        		where.not().idEq(reservation.getId()));

			        PreparedUpdate<Reservation> stmt = updateBuilder_.prepare();
			        reservationDao.update(stmt);
				} catch (SQLException e) {
					Log.v("ConfirmTicketActivity:", "reset old hangs reservations failed", e);
				}
				
				if (!reservationResponseJSONObj.isNull(PAYMENT)){	
					JSONObject payment 		= (JSONObject) reservationResponseJSONObj.get(PAYMENT);
					String strPartnerId 	= payment.getString(PARTNER_ID);
					
					// Writes the payment partner id into the stored row, matched by its generated
					// id.
					UpdateBuilder<Reservation, Integer> updateBuilder = reservationDao.updateBuilder();
			        updateBuilder.updateColumnValue("partnerId", strPartnerId);
			        updateBuilder.where().eq("id", reservation.getId());
			        PreparedUpdate<Reservation> stmt = updateBuilder.prepare();
			        reservationDao.update(stmt);
			        
					Intent intent = new Intent(this, PaymentFormMethodActivity.class);
					
					// The payment screen gets the service id, a fixed sum field name, and the
					// phone or email as client id under two keys.
					intent.putExtra(SERVICE_ID, payment.getInt(SERVICE_ID));
					intent.putExtra("sum_input_name", "Summ");
					intent.putExtra("client_id_field_value", usernameOrPhone);
					
					intent.putExtra("clientIdField", usernameOrPhone);
					
					ArrayList<String> paymentFieldIDList = new ArrayList<String>();
					
					HashMap<String, String> paymentFieldList = new HashMap<String, String>();
					
					JSONArray paymentFieldArrayJSONObj = (JSONArray) payment.get("fields");
					
					// Each entry of "fields" is {field, value}. Ids keep their order in the list,
					// and the same map serves as both input values and input names.
					for(int i = 0; i < paymentFieldArrayJSONObj.length(); i++){
						JSONObject paymentFieldJSONObj = (JSONObject) paymentFieldArrayJSONObj.get(i);
						String fieldId = paymentFieldJSONObj.getString("field");
						paymentFieldIDList.add(fieldId);
						String fieldValue = paymentFieldJSONObj.getString("value");
						paymentFieldList.put(fieldId, fieldValue);
					}
					
					intent.putExtra("input_values", paymentFieldList);
					intent.putExtra("input_field_ids", paymentFieldIDList);
					intent.putExtra("input_field_names", paymentFieldList);

					intent.putExtra("reservationId", reservation.getReservationId());
					intent.putExtra("phoneNumber", reservation.getPhone());
					intent.putExtra("com.cinema.id", id_);
					if(reservation.getPosterURL() != null){
						intent.putExtra("poster", reservation.getPosterURL());
					}

					startActivity(intent);
					
					// Finishing means Back from the payment screen does not return here.
					this.finish();
					
				}
			}
			
		} catch (Exception e) {
			Log.v("ReservationRequest", "Cannot create Reservation Response object : ",e);
			result = 1;
		}
		return result;
	}
	
	/**
	 * Joins with commas and no spaces, e.g. ["3","4","5"] gives "3,4,5"; an empty list gives "".
	 */
	public static String listToString(List<String> list) {
	    StringBuilder builder = new StringBuilder("");
	    int index = 1;
	    for (String s : list) {
	    	if (index < list.size())
	    		builder.append(s).append(",");
	    	else
	    		builder.append(s);
	    	index++;
	    }
	    return builder.toString();
	}
	
	public static void saveEMail(Activity activity, String email) {
		saveProperty(activity, email, activity.getResources().getString(R.string.emailSettings));
	}
	
	public static void savePhoneNumber(Activity activity, String mobile) {
		saveProperty(activity, mobile, activity.getResources().getString(R.string.phoneNumber));
	}

	public static String getPreferableEMail(Activity activity) {
		return getPreferableProperty(activity, activity.getResources().getString(R.string.emailSettings));
	}
	
	public static String getPreferablePhoneNumber(Activity activity) {
		return getPreferableProperty(activity, activity.getResources().getString(R.string.phoneNumber));
	}

	/**
	 * Both helpers use one private preferences file named by R.string.app_preference, with the key
	 * taken from resources. A missing key yields "".
	 */
	public static String getPreferableProperty(Activity activity, String pref) {
		SharedPreferences settings = activity.getSharedPreferences(activity.getResources().getString(R.string.app_preference), Activity.MODE_PRIVATE);
		return settings.getString(pref, "");
    }
	
	/**
	 * commit writes synchronously on the calling thread. Per SharedPreferences, a null value
	 * removes the key.
	 */
	public static void saveProperty(Activity activity, String p, String pref) {
		SharedPreferences settings = activity.getSharedPreferences(activity.getResources().getString(R.string.app_preference), Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
	    prefEditor.putString(pref, p);
	    prefEditor.commit();
    }
	
    /**
     * Any menu item opens TabbedActivity and passes the chosen item id as child_activity, leaving
     * TabbedActivity to pick the tab.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent in = new Intent(this, TabbedActivity.class);
    	in.putExtra("child_activity", item.getItemId());
		startActivity(in);
		return true;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	 // Each item's id also serves as its sort order, so ids Menu.FIRST, Menu.FIRST+1,
    	 // Types.PROFILE and Types.HELP must match what TabbedActivity expects.
    	 menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, this.getResources().getString(R.string.title_movies)).setIcon(R.drawable.menu_selected_movies);
         menu.add(Menu.NONE, Menu.FIRST+1, Menu.FIRST+1, this.getResources().getString(R.string.title_cinemas)).setIcon(R.drawable.menu_selected_cinema);
         menu.add(Menu.NONE, Types.PROFILE, Types.PROFILE, this.getResources().getString(R.string.title_profile)).setIcon(R.drawable.menu_selected_tickets);
         menu.add(Menu.NONE, Types.HELP, Types.HELP, this.getResources().getString(R.string.title_help)).setIcon(R.drawable.menu_selected_help);
                   
         return super.onCreateOptionsMenu(menu);
    }
}

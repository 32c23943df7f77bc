/*
 * Shows one movie showing and lets the user go on to buy tickets for it. The loading layout stays
 * up until the showing's data is ready; that data is either fetched as "schedules/<id>" through
 * JSONLoader or taken from a property map passed in the intent. Both paths end in
 * Handler.requestFinished, which swaps in the movie_showing layout and fills it from the map,
 * whose nested values (movie, cinema, seatCategories) are JSON strings. The poster is shown from
 * HttpCache when it is cached and is also queued on the application's image loader pool, and
 * ImageHandler applies the result only if the view still carries the same url.
 */
package com.cinema;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cinema.helper.Alert;
import com.cinema.helper.ImageUrl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.HttpCache;
import ru.privevik.pay.http.ImageLoader;
import ru.privevik.pay.http.JSONLoader;

public class MovieShowingDetails extends Activity {
	
	/**
	 * The application object cast to ApplicationContext; it supplies the image loader pool and the
	 * resources used to build the poster url.
	 */
	private ApplicationContext applicationContext;
	private int type;
	/**
	 * Schedule id used both in the request path and as an extra for the hall scheme screen.
	 */
	private int id;
	/**
	 * Flat map of the showing's fields; requestFinished replaces it with the map it renders, so
	 * the ticket button passes on what is on screen.
	 */
	private HashMap<String, String> properties;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Placeholder layout; requestFinished replaces it only when it gets a non-empty result
        // with no error.
        setContentView(R.layout.loading);
		
		applicationContext = (ApplicationContext) getApplication();
		
		Bundle extras = getIntent().getExtras();
		
		// With no extras, id stays 0 and properties stays null, so the request goes to
		// "schedules/0".
		if (extras != null) {
			type = extras.getInt("com.cinema.type");
			id = extras.getInt("com.cinema.id");
			properties = (HashMap<String, String>) extras.get("com.cinema.properties");
		}
		
		// One handler serves both the network path and the direct path below, so rendering lives
		// in one place.
		Handler handler = new MovieShowingDetails.Handler();
		
		if (properties == null) {
			// The path is relative to the service url; for id 42 the request is "schedules/42".
			JSONLoader request = new JSONLoader(getResources().getString(R.string.cinema_service_url), getResources().getString(R.string.cinema_cookie_domain), handler, (ApplicationContext) getApplication(), getResources().getString(R.string.cinema_auth_header_data));
			request.execute(new String[] {String.format("schedules/%d", id)});
		} else {
			// Wraps the passed-in map as a one-element list and calls the handler at once with an
			// empty error, which the handler treats as success, so no request is made.
			List<HashMap<String, String>> output = new Vector<HashMap<String,String>>();
			output.add(properties);
			handler.requestFinished(output, "");
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Every menu item opens TabbedActivity with the item id as "child_activity", and the
		// selection is reported as handled.
		Intent mIntent = new Intent(this, TabbedActivity.class);
		mIntent.putExtra("child_activity", item.getItemId());
		startActivity(mIntent);
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The Types constants serve as both the item id and the sort order, and
		// onOptionsItemSelected forwards that id.
		menu.add(Menu.NONE, Types.MOVIES, Types.MOVIES, getResources().getString(R.string.title_movies)).setIcon(R.drawable.menu_selected_movies);
		menu.add(Menu.NONE, Types.CINEMAS, Types.CINEMAS, getResources().getString(R.string.title_cinemas)).setIcon(R.drawable.menu_selected_cinema);
		menu.add(Menu.NONE, Types.PROFILE, Types.PROFILE, getResources().getString(R.string.title_profile)).setIcon(R.drawable.menu_selected_tickets);
		menu.add(Menu.NONE, Types.HELP, Types.HELP, getResources().getString(R.string.title_help)).setIcon(R.drawable.menu_selected_help);
		
		return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * Ties one ImageView to one poster url: the constructor stores the url as the view's tag, and
	 * a finished load is applied only if the tag still matches, so a late result for an older url
	 * is dropped.
	 */
	private class ImageHandler implements ImageLoader.Handler {
		
		private ImageView imageView;
		
		public ImageHandler(ImageView imageView, String url) {
			this.imageView = imageView;
			this.imageView.setTag(url);
		}
		
		@Override
		public void requestFinished(Drawable image, String url, String error) {
			if (image != null && imageView.getTag().equals(url)) {
				imageView.setImageDrawable(image);
			}
		}
		
		@Override
		public int getId() {
			// The handler's id is the hash code of its view.
			return imageView.hashCode();
		}
		
	}
	
	class Handler implements JSONLoader.Handler {

		@Override
		public void requestFinished(List<HashMap<String, String>> output, String error) {
			
			// A null or empty error counts as success; any other text is shown in a dialog and the
			// loading layout stays.
			if (error != null && ! error.equals("")) {
				Alert.showDialog(MovieShowingDetails.this, error);
			} else {
				// Only the first map is rendered; a null or empty list leaves the loading layout
				// on screen.
				if (output != null && output.size() > 0) {
					
					HashMap<String, String> response = output.get(0);
					
					properties = response;
					
					// This must come before the findViewById calls below, since those views belong
					// to this layout.
					setContentView(R.layout.movie_showing);
			        
					TextView title = (TextView) findViewById(R.id.title);
					
					if (title != null)
						title.setText(getResources().getString(R.string.title_ticket_buy));
					
					Button choose_ticket_btn = (Button) findViewById(R.id.choose_ticket_btn);
					
					if (choose_ticket_btn != null) {
						choose_ticket_btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								
								// The hall scheme screen receives the HALLSCHEME type, the same id
								// and the current properties map.
								Intent mIntent = new Intent(MovieShowingDetails.this, DetailsHallschemeActivity.class);
								
								mIntent.putExtra("com.cinema.type", Types.HALLSCHEME);
								mIntent.putExtra("com.cinema.id", id);
								mIntent.putExtra("com.cinema.properties", properties);
								
								startActivity(mIntent);
								
							}
						});
					}
					
					// A missing key or malformed JSON string throws JSONException and ends the
					// filling here; fields already set stay, and the rest keep their layout
					// defaults.
					try {
						
						JSONObject movie = new JSONObject(response.get("movie"));
						
						TextView movie_title = (TextView) findViewById(R.id.movie_title);
						
						if (movie_title != null)
							movie_title.setText(movie.getString("title"));
						
						// Builds the poster url from the images base url, the movie's "poster"
						// value and the size "128x128".
						String imageUrl = ImageUrl.get(applicationContext.getContext().getResources().getString(R.string.cinema_images_url), movie.getString("poster"), "128x128");
						
						loadImage(R.id.poster, imageUrl);
						
						String date = response.get("date");
						String time = response.get("time");
						
						TextView movie_showing = (TextView) findViewById(R.id.movie_showing);
						
						if (movie_showing != null)
							movie_showing.setText(date + " " + time + ", " + response.get("hall"));
						
						JSONObject cinema = new JSONObject(response.get("cinema"));
						
						TextView cinema_title = (TextView) findViewById(R.id.cinema_title);
						
						if (cinema_title != null)
							cinema_title.setText(cinema.getString("title"));
						
						TextView cinema_address = (TextView) findViewById(R.id.cinema_address);
						
						if (cinema_address != null)
							cinema_address.setText(cinema.getString("address"));
						
						LinearLayout seats_layout = (LinearLayout) findViewById(R.id.seats_details);
						
						// Each element of the seatCategories array is parsed again from its string
						// form; {"name":"A","price":300} becomes the line "A: 300" followed by the
						// currency suffix.
						JSONArray seats = new JSONArray(response.get("seatCategories"));
						
						JSONObject price;
						
						int seatCount = seats.length();
						
						for (int i = 0; i < seatCount; i++) {
							
							price = new JSONObject(seats.get(i).toString());
							
							TextView seat_text = new TextView(MovieShowingDetails.this);
							
							seat_text.setText(price.get("name") + ": " + price.get("price") + " руб.");
							
							if (seats_layout != null)
								seats_layout.addView(seat_text);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		}

		@Override
		public void registrationRequired(String msg) {
			
		}
		
		/**
		 * First shows the poster straight from HttpCache when the view exists and the url is
		 * cached. The stream is closed in finally, and any error is only logged.
		 */
		private void loadImage(int resourceId, String url) {
			ImageView imageView = (ImageView) findViewById(resourceId);
			
			if (url != null && url.trim().length() > 0) {
				if (imageView != null && HttpCache.getInstance().cached(url)) {
					
					InputStream stream = null;
					
					try {
						stream = HttpCache.getInstance().get(url);
						
						if (stream != null) {
							Drawable drawable = Drawable.createFromStream(stream, "src");
							imageView.setImageDrawable(drawable);
						}
						
					} catch (Exception e) {
						Log.v("payments", "Exception (PaymentHistoryDetailedActivity - loadImage): " + e.getMessage());
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException e) {
								Log.v("payments", "PaymentHistoryDetailedActivity - loadImage: cannot close stream");
							}
						}
					}
				}
			}
			
			// Queued whether or not the cache hit, so a cached poster can be replaced by the
			// loaded one when ImageHandler accepts it.
			if (url != null && url.trim().length() > 0) {
				applicationContext.getImageLoaderPoolInstance().addTask(url, new MovieShowingDetails.ImageHandler(imageView, url));
			}
		}

	}
	
}

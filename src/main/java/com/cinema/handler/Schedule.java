/*
 * Shows the details of one screening, using the single record a JSON loader delivers to
 * requestFinished. The screen is filled from string fields and from the cinema and movie fields,
 * which hold nested JSON text. The movie poster is shown at once from HttpCache when a copy is
 * cached. A task on the application's image loader pool then delivers it to the inner Handler,
 * which checks the view's tag before replacing the image. The reserve button opens
 * MovieShowingDetails only when sale is allowed.
 */
package com.cinema.handler;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cinema.MovieShowingDetails;
import com.cinema.TabbedActivity;
import com.cinema.Types;
import com.cinema.helper.Alert;
import com.cinema.helper.ImageUrl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.HttpCache;
import ru.privevik.pay.http.ImageLoader;
import ru.privevik.pay.http.JSONLoader;

public class Schedule implements JSONLoader.Handler {

	/**
	 * Holds the hosting activity group; every view lookup and the reserve intent go through it.
	 */
	private ActivityGroup activity_;
	
	public Schedule(ActivityGroup activity) {
		this.activity_ = activity;
	}
	
	@Override
	public void requestFinished(List<HashMap<String, String>> output,
			String error) {
		
        // The layout is set before the result is checked, so the error dialog and an empty map
        // still appear over the schedule layout.
        activity_.setContentView(R.layout.details_schedule);
        
        if (error != null && !error.equals("")) {
        	Alert.showDialog(TabbedActivity.group, error);
        } else if (output == null || !(output.size() == 1)) {
			activity_.finish();	
        } else {
			final HashMap<String, String> map = output.get(0);
			if (map == null)
				return ;
			
	    	TextView tvDate = (TextView) activity_.findViewById(R.id.date);
	    	if (tvDate != null && map.get("date") != null)
	    		tvDate.setText(map.get("date"));
	    	TextView tvTime = (TextView) activity_.findViewById(R.id.time);
	    	if (tvTime != null && map.get("time") != null)
	    		tvTime.setText(map.get("time"));
	    	if (map.get("cinema") != null) {
	    		try {
	    			// The cinema value is JSON text; a parse error or a missing "title" key throws
	    			// and is caught, leaving the cinema field as laid out.
	    			JSONObject cinema = new JSONObject(map.get("cinema"));
				    TextView tvCinema = (TextView) activity_.findViewById(R.id.cinema);
				    if (tvCinema != null && cinema.getString("title") != null)
				    	tvCinema.setText(cinema.getString("title"));
	    		} catch (Exception e) {}
	    	}
	    	if (map.get("movie") != null) {
	    		try {
	    			JSONObject movie = new JSONObject(map.get("movie"));
				    // The title is set before the poster, so a missing poster or a failed load
				    // leaves it shown.
				    TextView tvMovie = (TextView) activity_.findViewById(R.id.movie);
				    if (tvMovie != null && movie.getString("title") != null)
				    	tvMovie.setText(movie.getString("title"));
				    ImageView ivPoster = (ImageView) activity_.findViewById(R.id.poster);
				    if (ivPoster != null) {
				    	// Builds a 128x128 poster address from the images base string and the
				    	// movie's "poster" key; a missing key throws here and skips the poster.
				    	String url = ImageUrl.get(activity_.getResources().getString(R.string.cinema_images_url), movie.getString("poster"), "128x128"); 
				    	if (url != null) {
				    		// A cached copy is drawn immediately, and the loader task below is
				    		// still queued, so the view may later get a freshly loaded image.
				    		if(HttpCache.getInstance().cached(url)) {
				    			InputStream instream = HttpCache.getInstance().get(url);
				    			if (instream != null) {
					    			ivPoster.setImageDrawable(Drawable.createFromStream(instream, "src"));
					    			instream.close();
				    			}
				    		} 
				    		((ApplicationContext)activity_.getApplicationContext()).getImageLoaderPoolInstance().addTask(url, new Handler(ivPoster, url));
				       }				     
				    }
	    		} catch (Exception e) {}
	    	}
	    	// Example: an id of "42" gives 42, and a missing id gives 0.
	    	final int id = map.get("id") != null ? Integer.parseInt(map.get("id")) : 0;
	    	Button bReserve = (Button) activity_.findViewById(R.id.reserve);
	    	if (bReserve != null) {
	    		// Disabled first, so the button stays inactive unless "isSaleAllowed" is exactly
	    		// "1".
	    		bReserve.setEnabled(false);
	    		if (map.get("isSaleAllowed") != null && map.get("isSaleAllowed").equals("1")) {
		    		bReserve.setEnabled(true);
		    		bReserve.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v) {
		    				Intent intent = new Intent(activity_, MovieShowingDetails.class);
		    				intent.putExtra("com.cinema.type", Types.HALLSCHEME);		    					    			
		    				intent.putExtra("com.cinema.id", id);
		    				// The whole record travels as a serializable HashMap, so the next
		    				// screen sees every field of this showing.
		    				intent.putExtra("com.cinema.properties", map);
		    				activity_.startActivity(intent);
		    			}
		    		});
	    		}
	    	}
        }
	    
	}

	@Override
	public void registrationRequired(String message) {
	}
	
	public void registerationRequired(String message) {}
	
	/**
	 * Receives one loaded poster for one image view.
	 */
	private class Handler implements ImageLoader.Handler {
		private ImageView iv_;
		
		public Handler(ImageView iv, String url) {
			iv_ = iv;
			// Tagging the view with its URL lets requestFinished drop an image that arrives for a
			// URL no longer assigned to this view.
			iv_.setTag(url);
		}
		
		@Override
		public void requestFinished(Drawable image, String url, String error) {
			if(image != null && iv_.getTag().equals(url))
				iv_.setImageDrawable(image);
			if (error != null && !error.equals("")) {
			}
		}

		@Override
		public int getId() {
			// The id comes from the image view, so two handlers for the same view report the same
			// id.
			return iv_.hashCode();
		}
		
	}

}

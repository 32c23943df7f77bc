/*
 * Builds showtime rows from each movie's schedule JSON and turns each row's cinema into a map
 * marker. add() trims incoming maps and, with filter_ on, drops movies with no sellable showing.
 * getView() applies the same filter to each showtime, dims unsellable cells when filtering is off,
 * and makes sellable cells open MovieShowingDetails. The inherited filter_ flag is read both when
 * rows are added and each time they are drawn.
 */
package com.cinema.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cinema.MapMarker;
import com.cinema.MovieShowingDetails;
import com.cinema.Types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;

/**
 * One row per movie, holding only its title, its cinema and its schedules as a raw JSON array string. The row
 * itself takes no clicks; only the schedule cells that are on sale do.
 */
public class CinemaSchedules extends HashMapAdapter {

    private LayoutInflater inflater_;
	private int rowResourceId_;
	private ApplicationContext applicationContext;
	
	public CinemaSchedules(Activity activity, int textViewResourceId, ApplicationContext applicationContext ) {
		super(activity, textViewResourceId);
		rowResourceId_ = textViewResourceId;
		inflater_ = LayoutInflater.from(activity);
		this.applicationContext = applicationContext;
	}

    /**
     * Routes each map through the overriding add(), so entries are trimmed and filtered. This runs
     * while filter_ still holds its initial true, since setFilter() cannot be called before the
     * constructor returns.
     */
    public CinemaSchedules(Activity activity, int textViewResourceId, List<HashMap<String, String>> objects, ApplicationContext applicationContext) {
        super(activity, textViewResourceId);
        rowResourceId_ = textViewResourceId;
        inflater_ = LayoutInflater.from(activity);
		this.applicationContext = applicationContext;
		
        for(HashMap<String, String> i : objects) {
		 	add(i);
		}
    }

    /**
     * Builds one marker per row, so two movies at the same cinema give two markers with the same
     * id. A row whose cinema lacks a location, a coordinate, a title, an address or a numeric id
     * is logged and left out.
     */
    @Override
	public ArrayList<MapMarker> getMapPoints(){
		ArrayList<MapMarker> points = new ArrayList<MapMarker>();

		for (int i=0, size = this.getCount(); i < size; i ++) {
			try {
				HashMap<String, String> item = this.getItem(i);
				JSONObject cinema = new JSONObject(item.get("cinema"));
				JSONObject location = new JSONObject(cinema.get("location").toString());
				
				MapMarker point = new MapMarker();
				point.longitude = Double.parseDouble(location.get("longitude").toString());
				point.latitude = Double.parseDouble(location.get("latitude").toString());
				point.title = cinema.get("title").toString();
				point.description = cinema.get("address").toString();
				point.url = "cinemas";
				point.id = Integer.parseInt(cinema.get("id").toString());
				point.type = Types.CINEMAS;
				points.add(point);
			} catch (Exception e) {
				Log.v("cinema",	"MovieSchedules::getMapPoints(): " + e.toString());
			} 
		}
		return points;
	}
	
	/**
	 * Keeps only "title", "schedules" and "cinema" (for getMapPoints). With filter_ on, a movie with no schedule whose
	 * isSaleAllowed is "true" is dropped. filter_ is read here, so a later setFilter() does not
	 * re-filter rows already added. A malformed entry is logged and not added.
	 */
	@Override
	public void add(HashMap<String, String> object) {
		try {
			JSONObject movie = new JSONObject(object.get("movie"));
			
    		HashMap<String, String> i = new HashMap<String, String>();
    		i.put("title", movie.getString("title"));
			i.put("schedules", object.get("schedules"));
			i.put("cinema", object.get("cinema"));
			
			boolean sale_allowed = false;
			// An empty array leaves sale_allowed false, so with filter_ on such a movie is
			// dropped. A schedule checked before any sellable one that lacks isSaleAllowed throws
			// and drops the whole movie.
			JSONArray a = new JSONArray(i.get("schedules")); 
			for (int j = 0, size = a.length(); j < size; j ++) {
				JSONObject schedule = new JSONObject(a.getString(j));
				if (schedule.getString("isSaleAllowed").equals("true")) {
					sale_allowed = true;
					break;
				}
			}
			
			// Equivalent to !filter_ || sale_allowed, so with filter_ off every well-formed movie
			// is kept.
			if (!filter_ || (filter_ && sale_allowed)) {
				super.add(i);
			}

		} catch (Exception e) {
			Log.v("cinema", "CinemaSchedules::add() exception: " + e.toString());
		}
     }
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	static class ViewHolder {
		LinearLayout schedules;
        TextView name;
        
        ImageView arrow_left;
        ImageView arrow_right;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

        if(convertView == null) { 
			convertView = inflater_.inflate(rowResourceId_, parent, false);
		 	holder = new ViewHolder();
			
		 	holder.name   	 = (TextView) convertView.findViewById(R.id.movie_name);
		 	holder.schedules = (LinearLayout) convertView.findViewById(R.id.movie_schedules);
		 	
		 	holder.arrow_left = (ImageView) convertView.findViewById(R.id.arrow_left);
		 	holder.arrow_right = (ImageView) convertView.findViewById(R.id.arrow_right);
			
			convertView.setTag(holder);
        }
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> o = this.getItem(position);

        if (o != null) {
        	try {
	        	holder.name.setText(o.get("title"));

				JSONArray a = new JSONArray(o.get("schedules")); // schedules

				// Clears the previous movie's cells from a recycled row; otherwise cells would
				// pile up across binds.
				holder.schedules.removeAllViews();
				
				holder.arrow_left.setVisibility(View.INVISIBLE);
				holder.arrow_right.setVisibility(View.INVISIBLE);
				
				for (int i = 0, size = a.length(); i < size; i ++) {
					JSONObject schedule = new JSONObject(a.getString(i));
										
					boolean show = true;
					// With filter_ on, only sellable showings get a cell, so the dimmed branch
					// below runs only when filter_ is off. Example: three showings with one
					// sellable give one cell with the filter on, or three cells with two dimmed
					// when it is off.
					if (filter_) {
						show = false;
						if (schedule.getString("isSaleAllowed").equals("true")) {
							show = true;
						}
					}
					
					if (show) {
						// Inflates a new cell for each showing on every bind, so no listener or
						// dimming carries over from an earlier movie.
						View schedule_layout = inflater_.inflate(R.layout.cell_schedule, parent, false);
						
						TextView time = (TextView) schedule_layout.findViewById(R.id.schedule_time);
						if (time != null) {
							time.setText( schedule.getString("time") );
						}
						
						// The cell is attached before its flags are read. A showing without is3d
						// throws below, which ends this row's loop and skips the arrow check,
						// while the cells already added stay.
						holder.schedules.addView(schedule_layout);
						
						if (schedule.getString("is3d").equals("true")) {
							TextView is3d = (TextView) schedule_layout.findViewById(R.id.schedule_is_3d_text);
							if (is3d != null) {
								is3d.setVisibility(View.VISIBLE);
							}
						}

						// isNull covers both an absent and a JSON-null isImax; is3d has no such
						// guard.
						if (!schedule.isNull("isImax")) {
							if (schedule.getString("isImax").equals("true")) {
								TextView is_imax = (TextView) schedule_layout.findViewById(R.id.schedule_is_imax_text);
								if (is_imax != null) {
									is_imax.setVisibility(View.VISIBLE);
								}
							}
						}
						
						final LinearLayout layout = (LinearLayout) schedule_layout.findViewById(R.id.schedule_layout);
						if (layout != null) {
							if (schedule.getString("isSaleAllowed").equals("true")) {
								// Parsed at bind time so the listener captures a final int; a
								// non-numeric id throws out of the loop.
								final int id = Integer.parseInt(schedule.getString("id"));
								layout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent i = new Intent (getContext(), MovieShowingDetails.class);
										// Android requires this flag when an activity is started
										// from a non-Activity context such as applicationContext.
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										i.putExtra("com.cinema.type", Types.CINEMA_SCHEDULES);
										i.putExtra("com.cinema.id", id);
										i.putExtra("com.cinema.url", "schedules");
										
										applicationContext.startActivity (i);
										
									}
								});
							} else {
								// An animation from 0.5 to 0.5 with fill-after holds the cell at
								// half opacity; such a cell gets no listener.
								AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
								alpha.setDuration(0); // Make animation instant
								alpha.setFillAfter(true); // Tell it to persist after the animation ends
								layout.startAnimation(alpha);
							}
						}
					}

				}
				
				// set arrows if needed
				if (holder.schedules.getChildCount() >= 5) {
					// Five or more cells show both arrows; with four or fewer they stay hidden.
					holder.arrow_left.setVisibility(View.VISIBLE);
					holder.arrow_right.setVisibility(View.VISIBLE);
				}
				
			} catch (Exception e) {
				Log.v("cinema", "CinemaSchedules::getView() exception: " + e.toString());
			}
        }
		
		return convertView;
	}
}

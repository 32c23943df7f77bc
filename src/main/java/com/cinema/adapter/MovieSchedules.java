/*
 * Adapts a list of per-cinema showtime records into rows that show the cinema name, the distance
 * and a horizontal strip of showtime cells. Each record is a map holding JSON strings. add
 * reshapes each incoming map, and it drops the record when the inherited filter_ flag is on and
 * none of its showings allow sale. getView applies the same sale test to each showing, so a kept
 * row shows only its sellable times, and getMapPoints turns the stored cinema JSON into map
 * markers. Rows themselves are not clickable; each sellable showtime cell opens the showing
 * details screen.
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

public class MovieSchedules extends HashMapAdapter {

	/**
	 * Caches a row's child views so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TextView name;
		TextView distance;
		LinearLayout schedules;
		ImageView arrow_left;
		ImageView arrow_right;
	}

	private int rowResourceId_;
	private LayoutInflater inflater_;
	private Activity activity;
	private ApplicationContext applicationContext;

	public MovieSchedules(Activity activity, int textViewResourceId, ApplicationContext applicationContext) {
		super(activity, textViewResourceId);
		this.rowResourceId_ = textViewResourceId;
		this.inflater_ = LayoutInflater.from(activity);
		this.activity = activity;
		this.applicationContext = applicationContext;
	}

	/**
	 * Items go through this.add rather than the superclass constructor, so each is reshaped and
	 * filtered like a later addition, and malformed maps are dropped.
	 */
	public MovieSchedules(Activity activity, int textViewResourceId,
			List<HashMap<String, String>> objects, ApplicationContext applicationContext) {
		super(activity, textViewResourceId);
		this.rowResourceId_ = textViewResourceId;
		this.inflater_ = LayoutInflater.from(activity);
		this.activity = activity;
		this.applicationContext = applicationContext;

		for (HashMap<String, String> hm : objects)
			this.add(hm);
	}

	@Override
	public ArrayList<MapMarker> getMapPoints() {
		// Builds one marker per stored item from its raw "cinema" JSON; an item whose JSON or
		// numbers fail to parse is logged and left out, so the result can be shorter than
		// getCount().
		ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
		int ie = this.getCount();
		for (int i = 0; i < ie; ++i) {
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = this.getItem(i);
				JSONObject obj = new JSONObject(map.get("cinema"));
				// The location is reparsed from its string form, and the marker's description
				// comes from the cinema JSON's address, not the map's "address" entry.
				JSONObject loc = new JSONObject(obj.get("location").toString());

				MapMarker marker = new MapMarker();
				marker.longitude = Double.parseDouble(loc.get("longitude").toString());
				marker.latitude = Double.parseDouble(loc.get("latitude").toString());
				marker.title = obj.get("title").toString();
				marker.description = obj.get("address").toString();
				marker.url = "cinemas";
				marker.id = Integer.parseInt(obj.get("id").toString());
				marker.type = Types.CINEMAS;
				markers.add(marker);
			} catch (Exception e) {
				Log.v("cinema", "MovieSchedules::getMapPoints(): " + e.toString());
			}
		}
		return markers;
	}

	@Override
	public void add(HashMap<String, String> hm) {
		try {
			// Any missing key or bad JSON throws here or below, and the whole item is then logged
			// and not added.
			JSONObject cinema = new JSONObject(hm.get("cinema"));

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("title", cinema.getString("title"));
			// The address is copied from the incoming map, while title and distance come from the
			// parsed cinema JSON.
			map.put("address", hm.get("address"));
			map.put("cinema", hm.get("cinema"));
			map.put("schedules", hm.get("schedules"));
			map.put("distance", cinema.getString("distance"));

			boolean sale_allowed = false;
			JSONArray schedules = new JSONArray(map.get("schedules"));
			int ei = schedules.length();
			// Stops at the first showing whose isSaleAllowed is the string "true", since one
			// sellable showing is enough to keep the row.
			for (int i = 0; i < ei; i++) {
				JSONObject schedule = new JSONObject(schedules.getString(i));
				if (schedule.getString("isSaleAllowed").equals("true")) {
					sale_allowed = true;
					break;
				}
			}

			// With filter_ off every parsed item is kept; with it on, a cinema whose three
			// showings all have isSaleAllowed "false" is dropped.
			if (filter_ == false || (filter_ == true && sale_allowed == true))
				super.add(map);
		} catch (Exception e) {
			Log.v("cinema", "MovieSchedules::add() exception: " + e.toString());
		}
	}

	@Override
	public boolean isEnabled(int pos) {
		// Whole rows never take clicks; only the listeners on individual showtime cells react.
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater_.inflate(rowResourceId_, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.cinema_name);
			holder.distance = (TextView) convertView.findViewById(R.id.cinema_distance);
			holder.schedules = (LinearLayout) convertView.findViewById(R.id.cinema_schedules);
			holder.arrow_left = (ImageView) convertView.findViewById(R.id.arrow_left);
			holder.arrow_right = (ImageView) convertView.findViewById(R.id.arrow_right);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> hm = getItem(position);
		if (hm != null) {
			try {
				holder.name.setText(hm.get("title"));
				// Distance gets a metre suffix, so "350" becomes "350 м"; a missing value, the
				// literal "null" or "0" leaves the field blank.
				if (hm.get("distance") != null && !hm.get("distance").equals("null") && !hm.get("distance").equals("0"))
					holder.distance.setText(hm.get("distance") + " м");
				else
					holder.distance.setText("");
				JSONArray schedules = new JSONArray(hm.get("schedules"));
				// Clearing the strip and hiding both arrows first keeps a recycled row from
				// showing the previous cinema's showings.
				holder.schedules.removeAllViews();
				holder.arrow_left.setVisibility(View.INVISIBLE);
				holder.arrow_right.setVisibility(View.INVISIBLE);
				int ei = schedules.length();
				for (int i = 0; i < ei; i++) {
					JSONObject schedule = new JSONObject(schedules.getString(i));

					// This is the same sale test as in add, applied to each showing, so a filtered
					// row lists only sellable times.
					if (filter_ == false || (filter_ == true && schedule.getString("isSaleAllowed").equals("true"))) {
						// The cell is inflated against parent for its layout params but not
						// attached; addView below places it in the strip.
						View view = inflater_.inflate(R.layout.cell_schedule, parent, false);
						TextView textview = (TextView) view.findViewById(R.id.schedule_time);
						if (textview != null)
							textview.setText(schedule.getString("time"));
						holder.schedules.addView(view);

						if (schedule.getString("is3d").equals("true")) {
							TextView textview1 = (TextView) view.findViewById(R.id.schedule_is_3d_text);
							if (textview1 != null)
								textview1.setVisibility(View.VISIBLE);
						}

						// isNull is also true for a missing key, so showings without IMAX data
						// skip this check instead of throwing.
						if (schedule.isNull("isImax") == false) {
							if (schedule.getString("isImax").equals("true")) {
								TextView textview1 = (TextView) view.findViewById(R.id.schedule_is_imax_text);
								if (textview1 != null)
									textview1.setVisibility(View.VISIBLE);
							}
						}

						LinearLayout layout = (LinearLayout) view.findViewById(R.id.schedule_layout);
						if (layout != null) {
							if (schedule.getString("isSaleAllowed").equals("true")) {
								// A non-numeric id throws here, and the outer catch then abandons
								// the remaining showings of this row.
								final int id = Integer.parseInt(schedule.getString("id"));
								layout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(getContext(), MovieShowingDetails.class);
										// The activity is started from the application context
										// rather than from an Activity, which Android only allows
										// with the new-task flag.
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.putExtra("com.cinema.type", Types.MOVIE_SCHEDULES);
										intent.putExtra("com.cinema.id", id);
										intent.putExtra("com.cinema.url", "schedules");
										applicationContext.startActivity(intent);
									}
								});
							} else {
								// A zero-length animation from 0.5 to 0.5 that is kept after it
								// ends fixes the cell at half opacity, marking it as not for sale.
								AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
								alpha.setDuration(0);
								alpha.setFillAfter(true);
								layout.startAnimation(alpha);
							}
						}
					}
				}

				// Arrows appear only when the strip holds at least five cells, so four sellable
				// showings leave them hidden.
				if (holder.schedules.getChildCount() >= 5) {
					holder.arrow_left.setVisibility(View.VISIBLE);
					holder.arrow_right.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				Log.v("cinema", "MovieSchedules::getView() exception: " + e.toString());
			}
		}

		return convertView;
	}
}

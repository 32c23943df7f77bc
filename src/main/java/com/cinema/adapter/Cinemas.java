/*
 * Binds flat cinema maps to list rows and to map markers. Each map gives the row its title,
 * distance, description and address, and gives getMapPoints() a JSON location string and an id.
 * The text "null" in distance or description is shown as empty.
 */
package com.cinema.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cinema.MapMarker;
import com.cinema.Types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;

public class Cinemas extends HashMapAdapter {
    /**
     * The distance check compares case-sensitively, while the description check ignores case.
     */
    private static final String NULL_STRING = "null";

	// array adapter for cinemas view
	private LayoutInflater inflater_;
	private ApplicationContext applicationContext;
	
	public Cinemas(Activity activity, int textViewResourceId, ApplicationContext applicationContext) {
		super(activity, textViewResourceId);
        inflater_ = LayoutInflater.from(activity);
        this.applicationContext = applicationContext;
	}

	/**
	 * Passes the list straight to ArrayAdapter, so no per-item processing happens.
	 */
	public Cinemas(Activity activity, int textViewResourceId, List<HashMap<String, String>> objects, ApplicationContext applicationContext) {
		super(activity, textViewResourceId, objects);
        inflater_ = LayoutInflater.from(activity);
        this.applicationContext = applicationContext;
	}

    /**
     * A row whose location lacks a coordinate or whose id is not an integer is logged and skipped.
     * Unlike CinemaSchedules, the marker description is the cinema's description, not its address.
     */
    @Override
	public ArrayList<MapMarker> getMapPoints(){
		ArrayList<MapMarker> points = new ArrayList<>();

		for (int i=0, size = this.getCount(); i < size; i ++) {
			try {
				HashMap<String, String> cinema = this.getItem(i);

				JSONObject location = new JSONObject(cinema.get("location"));
				
					MapMarker point = new MapMarker();
					point.longitude = Double.parseDouble(location.get("longitude").toString());
					point.latitude = Double.parseDouble(location.get("latitude").toString());
					point.title = cinema.get("title");
					point.description = cinema.get("description");
					point.url = "cinemas";
					point.id = Integer.parseInt(cinema.get("id"));
					point.type = Types.CINEMAS;
					points.add(point);
				
			} catch (Exception e) {
				Log.v("cinema",	"Cinemas::getMapPoints(): " + e.toString());
			} 
		}
		
		return points;
	}

	static class ViewHolder {
		TextView title;
        TextView description;
        TextView address;
        TextView distance;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

        if (convertView == null) { 
			// Rows always use listview_row_cinemas; the resource id given to the constructor only
			// reaches ArrayAdapter.
			convertView = inflater_.inflate(R.layout.listview_row_cinemas, parent, false);
		 	holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.cinema_title);
			holder.distance = (TextView) convertView.findViewById(R.id.distance);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			convertView.setTag(holder);
        } else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		HashMap<String, String> o = this.getItem(position);

        if (o != null) {
            holder.title.setText(o.get("title"));
            // Cleared first so a recycled row does not keep the previous cinema's distance; for
            // example "350" is shown as "350 м".
            holder.distance.setText("");
            
            if (o.get("distance") != null && !o.get("distance").equals(NULL_STRING)) {
            	holder.distance.setText(o.get("distance") + " м");
            }
            
            // A missing description, or one equal to "null" in any case, shows as empty.
            holder.description.setText(o.get("description") != null && !NULL_STRING.equalsIgnoreCase(o.get("description")) ? o.get("description") : "");
            holder.address.setText(o.get("address"));
        }
		
		return convertView;
	}
}

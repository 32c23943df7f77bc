/*
 * Base ArrayAdapter over string maps that adds a filter flag and an empty default for
 * getMapPoints(), which Cinemas and CinemaSchedules override.
 */
package com.cinema.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.cinema.MapMarker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HashMapAdapter extends ArrayAdapter<HashMap<String, String>>{

	/**
	 * Initialised before any subclass constructor body runs, so adds made there see true.
	 */
	protected boolean filter_ = true;

	public HashMapAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

	}

	public HashMapAdapter(Context context, int textViewResourceId, List<HashMap<String, String>> objects) {
		super(context, textViewResourceId, objects);

	}
	
	public ArrayList<MapMarker> getMapPoints() {
		return new ArrayList<MapMarker>();
	}
	
	/**
	 * Only stores the flag; it neither re-filters rows nor calls notifyDataSetChanged.
	 */
	public void setFilter(boolean filter) {
		filter_  = filter;
	}

}

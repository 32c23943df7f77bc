/*
 * Chooses the adapter subclass and its row layout for a content type code from Types.
 */
package com.cinema.adapter;

import android.app.Activity;

import com.cinema.Types;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;

public class Factory {
	
	/**
	 * Maps a type code to an adapter. An unknown code yields a plain HashMapAdapter using
	 * simple_list_item_1. CINEMA_SCHEDULES matches the com.cinema.type extra sent by CinemaSchedules.
	 */
	public static HashMapAdapter get(int type, Activity activity, ApplicationContext applicationContext) {
		// Kept when no case matches. Only the cinema, movie and schedule adapters receive
		// applicationContext.
		HashMapAdapter adapter = new HashMapAdapter(activity, android.R.layout.simple_list_item_1);
		switch (type) {
		case Types.COMMENTS:
			adapter = new Comments(activity, R.layout.listview_row_comments);
			break;
		case Types.REVIEWS:
			adapter = new Reviews(activity, R.layout.listview_row_reviews);
			break;
		case Types.CINEMAS:
			adapter = new Cinemas(activity, R.layout.listview_row_cinemas, applicationContext);
			break;
		case Types.MOVIES:
			// Movies reuses the cinema row layout.
			adapter = new Movies(activity, R.layout.listview_row_cinemas, applicationContext);
			break;
		case Types.MOVIE_SCHEDULES:
			adapter = new MovieSchedules(activity, R.layout.listview_row_movie_schedules, applicationContext);
			break;
		case Types.CINEMA_SCHEDULES:
			// CinemaSchedules inflates this layout for each row, because it uses the resource id
			// given to its constructor.
			adapter = new CinemaSchedules(activity, R.layout.listview_row_cinema_schedules, applicationContext);
			break;
		}
		
		return adapter;
	}
	
}

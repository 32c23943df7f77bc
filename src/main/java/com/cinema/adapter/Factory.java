package com.cinema.adapter;

import android.app.Activity;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;

public class Factory {
	
	/**
	 * Maps a type code to an adapter. An unknown code yields a plain HashMapAdapter using
	 * simple_list_item_1. Code 8 matches the com.cinema.type extra sent by CinemaSchedules.
	 */
	public static HashMapAdapter get(int type, Activity activity, ApplicationContext applicationContext) {
		HashMapAdapter adapter = new HashMapAdapter(activity, android.R.layout.simple_list_item_1);
		switch (type) {
		case 32:
			adapter = new Comments(activity, R.layout.listview_row_comments);
			break;
		case 64:
			adapter = new Reviews(activity, R.layout.listview_row_reviews);
			break;
		case 2: 
			adapter = new Cinemas(activity, R.layout.listview_row_cinemas, applicationContext);
			break;
		case 1:
			adapter = new Movies(activity, R.layout.listview_row_cinemas, applicationContext);
			break;
		case 16:
			adapter = new MovieSchedules(activity, R.layout.listview_row_movie_schedules, applicationContext);
			break;
		case 8:
			adapter = new CinemaSchedules(activity, R.layout.listview_row_cinema_schedules, applicationContext);
			break;
		}
		
		return adapter;
	}
	
}

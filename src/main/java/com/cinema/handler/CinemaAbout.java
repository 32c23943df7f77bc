/*
 * Sets the cinema details layout, shows a dialog on an error string and closes the group activity
 * unless exactly one row arrived; a single row is accepted but nothing is drawn from it.
 */
package com.cinema.handler;

import android.app.ActivityGroup;

import com.cinema.TabbedActivity;
import com.cinema.helper.Alert;

import java.util.HashMap;
import java.util.List;

import ru.zenlaro.R;
import ru.privevik.pay.http.JSONLoader;

public class CinemaAbout implements JSONLoader.Handler {
	private ActivityGroup activity_;

	public CinemaAbout(ActivityGroup activity) {
		activity_ = activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void requestFinished(List<HashMap<String, String>> data, String error) {
		activity_.setContentView(R.layout.details_cinema);

		if (error != null && !error.equals("")){
			Alert.showDialog(TabbedActivity.group, error);
		} else if (data != null && data.size() == 1) {
		} else {
			activity_.finish();
		}
	}

	@Override
	public void registrationRequired(String error) {

	}
}

/*
 * Builds the overview page from one loaded cinema row. Distance, address, phones, website and
 * description are each HTML-escaped and added as a bold-labelled line when present, and the page
 * is shown in a transparent WebView. An error shows a dialog, and any other result that is not
 * exactly one row closes the group activity.
 */
package com.cinema.handler;

import android.app.ActivityGroup;
import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.WebView;

import com.cinema.TabbedActivity;
import com.cinema.helper.Alert;

import java.util.HashMap;
import java.util.List;

import ru.zenlaro.R;
import ru.privevik.pay.http.JSONLoader;

public class CinemaOverview implements JSONLoader.Handler {
	private ActivityGroup activity_;

	public CinemaOverview(ActivityGroup activity) {
		activity_ = activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void requestFinished(List<HashMap<String, String>> data, String error) {
		activity_.setContentView(R.layout.details_cinema_overview);

		if (error != null && !error.equals("")) {
			Alert.showDialog(TabbedActivity.group, error, false);
		} else if (data != null && data.size() == 1) {
			HashMap<String, String> cinema_data = data.get(0);

			if (cinema_data != null) {
				String html = "<!DOCTYPE html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>";
				// формирование HTML; пустые и "null" поля пропускаются
				String distance = cinema_data.get("distance");

				if (distance != null && !distance.equals("") && !distance.equals("null")) {
					html += "<b>Расстояние:</b> " + TextUtils.htmlEncode(distance) + "<br/>";
				}

				String address = cinema_data.get("address");
				if (address != null && !address.equals("") && !address.equals("null")) {
					html += "<b>Адрес:</b> " + TextUtils.htmlEncode(address) + "<br/>";
				}

				String phone = cinema_data.get("phones");
				if (phone != null && !phone.equals("") && !phone.equals("null")) {
					html += "<b>Телефоны:</b> " + TextUtils.htmlEncode(phone) +"<br/>";
				}

				String website = cinema_data.get("website");
				if (website != null && !website.equals("") && !website.equals("null")) {
					html += "<b>Веб сайт:</b> <a href=\"" +TextUtils.htmlEncode(website) +"\">"+TextUtils.htmlEncode(website.replaceAll("http://", "").replaceAll("/.*", ""))+"</a><br/>";
				}

				String about = cinema_data.get("description");
				if (about != null && !about.equals("") && !about.equals("null")) {
					html += "<b>Описание:</b> "+TextUtils.htmlEncode(about)+"<br/>";
				}

				html += "</body></html>";


				WebView overview = (WebView)activity_.findViewById(R.id.about);
				if (overview != null) {
					// Given as text with no base URL, so that Cyrillic, '#' and '%' reach the page
					// as they are (loadData would read them as URL-encoded).
					overview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
					// The fully transparent colour lets the layout background show behind the
					// page.
					overview.setBackgroundColor(Color.parseColor("#00000000"));
				}
			}
		} else {
			activity_.finish();
		}
	}

	@Override
	public void registrationRequired(String error) {

	}
}

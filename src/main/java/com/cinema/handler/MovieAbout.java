/*
 * Renders a movie's description page from one loaded record and wires buttons for the stills
 * screen and the trailer player. requestFinished applies the same error and single-record checks
 * as the other handlers. It then builds an HTML page in which array2string turns each JSON array
 * field into a labelled line, and scalar fields are escaped and appended. The page is loaded into
 * a WebView, and the trailer address is taken from the first trailer entry that has a mobile_mp4
 * part.
 */
package com.cinema.handler;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.cinema.DetailsActivity;
import com.cinema.TabbedActivity;
import com.cinema.Types;
import com.cinema.VideoPlayerActivity;
import com.cinema.helper.Alert;
import com.cinema.helper.ImageUrl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zenlaro.R;
import ru.privevik.pay.http.JSONLoader;

public class MovieAbout implements JSONLoader.Handler {
	private ActivityGroup activity_;
	
	/**
	 * Builds "<b>label:</b> a, b<br />", choosing one for a single element and many otherwise; for
	 * example, a two-item genres array gets the plural label. Empty, null, literal "null" or
	 * unparsable input returns "", so that section is left out; each item is HTML-escaped.
	 */
	private String array2string(String json_array, String one, String many) { 
		String str = "";
		
		if (json_array != null && !json_array.equals("") && !json_array.equals("null")) {
			try {
				JSONArray array = new JSONArray(json_array);
				
				if (array.length() > 0) {
					str += "<b>" + ((array.length() == 1) ? one : many) + ":</b> ";
					
					for(int i = 0; i < array.length(); i++) {
						str += TextUtils.htmlEncode(String.valueOf(array.get(i))) + ", ";
					}
					
					if (str.length() > 1) {
						// Cuts the trailing ", " left by the loop; after the bold label the string
						// is always longer than one character, so this always runs for a non-empty
						// array.
						str = str.substring(0, str.length() - 2);
					}
					str += "<br />";
				}
			} catch(Exception ex) {
				Log.v("cinema", "Handler:MovieAbout::array2string(): " + ex.toString());
			}			
		}

		return str;
	}

	public MovieAbout(ActivityGroup activity) {
		activity_ = activity;
	}
	
	public void requestFinished(List<HashMap<String, String>> output, String error) {
		activity_.setContentView(R.layout.details_movie_about);
		
		if (!(error == null || error.equals(""))) {
			Alert.showDialog(TabbedActivity.group, error, false);
		} else {
			// Any count other than exactly one record closes the activity; a null record returns,
			// leaving only the bare layout.
			if (output == null || output.size() != 1) {
				activity_.finish();
			} else {
				final HashMap<String, String> map = output.get(0);
				if (map == null ) {
					return;
				}
				
				// Заполняем WebView
				String text = "<!DOCTYPE html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>";
	
				text += array2string(map.get("genres"), "Жанр", "Жанры");
				text += array2string(map.get("producers"), "Продюсер", "Продюсеры");
				text += array2string(map.get("countries"), "Производство", "Производство");
				text += array2string(map.get("actors"), "Актер", "Актеры");
				text += array2string(map.get("directors"), "Режиссер", "Режиссеры");
				text += array2string(map.get("companies"), "Кинокомпания", "Кинокомпании");
				// The literal text "null" is treated as absent, as in array2string, so such fields
				// produce no line.
				if (map.get("productionYear") != null && !map.get("productionYear").equals("null")) {
					text += "<b>Год выпуска:</b> " + TextUtils.htmlEncode(map.get("productionYear")) + "<br/>";
				}
				if (map.get("budget") != null && !map.get("budget").equals("null")) {
					text += "<b>Бюджет фильма:</b> " + TextUtils.htmlEncode(map.get("budget")) + "$<br/>";
				}
				if (map.get("duration") != null && !map.get("duration").equals("null")) {
					text += "<b>Продолжительность:</b> " + TextUtils.htmlEncode(map.get("duration")) + " мин<br/>";
				}
				if (map.get("annotationFull") != null && !map.get("annotationFull").equals("null")) {
					text += "<br /><b>Описание:</b> " + TextUtils.htmlEncode(map.get("annotationFull"));
				}
				
				text += "</body></html>";
	    		
				WebView webview = (WebView)activity_.findViewById(R.id.about);
				if (webview != null) {
					// Given as text with no base URL, so that Cyrillic, '#' and '%' reach the page
					// as they are (loadData would read them as URL-encoded).
					webview.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
					// A fully transparent background lets the layout behind the WebView show
					// through.
					webview.setBackgroundColor(Color.parseColor("#00000000"));
				}
				
				// Кнопка просмотра кадров
				Button button = (Button)activity_.findViewById(R.id.pictures);
				if (button != null) {
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent(activity_, DetailsActivity.class);
							intent.putExtra("com.cinema.type", Types.MOVIE_MORE);
							// The whole record is handed on, so the stills screen works from the
							// data already loaded here.
							intent.putExtra("com.cinema.data", map);
							TabbedActivity.group.startActivity("Pictures", "Кадры", intent, Types.MOVIE_MORE);
						}						
					});
				}
				
				// Кнопка просмотра трейлера
				Button trailer_button = (Button)activity_.findViewById(R.id.trailer);
				if (trailer_button != null) {
					String trailer_url = "";
					try {
						// The first trailer that has mobile_mp4 ends the loop; trailers without it
						// are passed over. Any parse failure leaves trailer_url empty.
						JSONArray trailers = new JSONArray(map.get("trailers"));
						for (int i = 0, ie = trailers.length(); i < ie; i++) {
							JSONObject trailer = new JSONObject(trailers.get(i).toString());
							if (trailer.has("mobile_mp4")) {
								JSONObject details = new JSONObject(trailer.get("mobile_mp4").toString());
								if (details != null && details.get("filename") != null) {
									trailer_url = ImageUrl.get(activity_.getResources().getString(R.string.cinema_trailer_url), details.get("filename").toString());
								}
								break;
							}
						}
					} catch(Exception ex) {
						Log.v("cinema", "MovieAbout: " + ex.toString());
					}
					// Copied into a final local so the click listener can capture it.
					final String url = trailer_url;
					
					// With no trailer found, the button is disabled, and the listener's own empty
					// check also does nothing.
					if (url.equals("")) {
						trailer_button.setEnabled(false);
					}

					trailer_button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							if (!url.equals("")) {
								Log.v("cinema", "trailer " + url);
								Intent intent = new Intent(activity_, VideoPlayerActivity.class);
								intent.putExtra("com.cinema.trailer_url", url);
								intent.putExtra("com.cinema.data", map);
								activity_.startActivity(intent);	
							}
						}						
					});
				}
			}
		}
	}
	
	public void registrationRequired(String error) {}
}

/*
 * Shows a movie's stills by reading the single loaded record's "images" JSON array into a list of
 * strings and giving them to an Images adapter on the gallery ListView. Error handling matches the
 * other handlers: a dialog on error, and closing the activity unless there is exactly one record.
 */
package com.cinema.handler;

import android.app.ActivityGroup;
import android.util.Log;
import android.widget.ListView;

import com.cinema.TabbedActivity;
import com.cinema.adapter.Images;
import com.cinema.helper.Alert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import ru.zenlaro.R;
import ru.privevik.pay.http.JSONLoader;

public class MovieMore implements JSONLoader.Handler {
	private ActivityGroup activity_;
	
	public MovieMore(ActivityGroup activity) {
		activity_ = activity;
	}
	
	public void requestFinished(List<HashMap<String, String>> output, String error) {
		activity_.setContentView(R.layout.details_movie_more);
		
		if (!(error == null || error.equals(""))) {
			Alert.showDialog(TabbedActivity.group, error, false);
		} else {
			if (output == null || output.size() != 1) {
				activity_.finish();
			} else {
				HashMap<String, String> map = output.get(0);
				// A missing images field returns early and leaves the empty layout.
				if (map == null || map.get("images") == null) {
					return;
				}
				
				// A malformed images array is only logged, so the gallery stays without an
				// adapter.
				try {
					JSONArray arr = new JSONArray(map.get("images"));
					List<String> photos = new ArrayList<String>();
					for (int i = 0, ie = arr.length(); i < ie; i++) {
						photos.add(arr.getString(i));
					}

					ListView gallery = (ListView)activity_.findViewById(R.id.gallery);
					if (gallery != null) {
						// Each cell uses the cell_image layout, one row per entry in photos.
						gallery.setAdapter(new Images(activity_, R.layout.cell_image, photos));
					}
				} catch(Exception ex) {
					Log.v("cinema", ">> MovieMore(): " + ex.toString());
				}
			}
		}
	}
	
	public void registrationRequired(String error) {}

	public void registerationRequired(String error) {}
}

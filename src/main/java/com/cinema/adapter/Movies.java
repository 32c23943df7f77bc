/*
 * Binds movie records, which are maps of JSON-bearing strings, to list rows showing title, genres,
 * countries, year, duration, a client rating and a poster. getView fills each row through a cached
 * ViewHolder. It turns the JSON arrays into comma-joined text and the rating object into a
 * coloured percentage with a like or dislike icon. The poster is drawn at once when the HTTP cache
 * already holds it, and a load task is queued on the shared image loader pool in every case. The
 * inner Handler applies the result only while the ImageView's tag still names that url.
 */
package com.cinema.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cinema.helper.ImageUrl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.HttpCache;
import ru.privevik.pay.http.ImageLoader;

public class Movies extends HashMapAdapter {

	/**
	 * Holds a row's child views so recycled rows reuse them.
	 */
	static class ViewHolder {
		TextView title;
		TextView rating;
		TextView genres;
		TextView countries;
		TextView year;
		TextView duration;
		ImageView image;
		ImageView like_icon;
	}

	private LayoutInflater inflater_;

	public Movies(Activity activity, int textViewResourceId, ApplicationContext applicationContext) {
		super(activity, textViewResourceId);
		this.inflater_ = LayoutInflater.from(activity);
		this.applicationContext = applicationContext;
	}

	public Movies(Activity activity, int textViewResourceId, List<HashMap<String,String> > objects, ApplicationContext applicationContext) {
		super(activity, textViewResourceId, objects);
		this.inflater_ = LayoutInflater.from(activity);
		this.applicationContext = applicationContext;
	}

	/**
	 * Supplies the colour strings and the image loader pool.
	 */
	private ApplicationContext applicationContext;

	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater_.inflate(R.layout.listview_row_movies, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.rating = (TextView) convertView.findViewById(R.id.rating);
			holder.genres = (TextView) convertView.findViewById(R.id.short_genres);
			holder.countries = (TextView) convertView.findViewById(R.id.short_countries);
			holder.year = (TextView) convertView.findViewById(R.id.year);
			holder.duration = (TextView) convertView.findViewById(R.id.duration);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.like_icon = (ImageView) convertView.findViewById(R.id.like_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Clearing the poster first also lets Handler see that nothing is shown yet, so it fades
		// the loaded image in.
		holder.image.setImageDrawable(null);

		HashMap<String, String> hm = getItem(position);
		if (hm != null) {
			try {
				holder.title.setText(hm.get("title"));
				JSONArray genres = new JSONArray(hm.get("genres"));
				StringBuilder genres_str = new StringBuilder("");
				int i;
				// Joins entries with ", " and capitalises only the first, so ["драма", "комедия"]
				// gives "Драма, комедия". An empty first entry or a non-string entry throws, and
				// the outer catch then leaves the rest of the row unbound.
				for (i = 0; i < genres.length(); i++) {
					String genre = (String) genres.get(i);
					if (i == 0)
						genre = genre.substring(0, 1).toUpperCase() + genre.substring(1);
					genres_str.append(genre);
					if (i < genres.length() - 1)
						genres_str.append(", ");
				}

				JSONArray countries = new JSONArray(hm.get("countries"));
				StringBuilder countries_str = new StringBuilder("");

				for (i = 0; i < countries.length(); i++) {
					String country = (String) countries.get(i);
					if (i == 0)
						country = country.substring(0, 1).toUpperCase() + country.substring(1);
					countries_str.append(country);
					if (i < countries.length() - 1)
						countries_str.append(", ");
				}

				holder.genres.setText(genres_str);
				holder.countries.setText(countries_str);

				// Both a missing value and the literal "null" blank the field, so a recycled row
				// never keeps the previous movie's year.
				if (hm.get("productionYear") != null && !hm.get("productionYear").equals("null"))
					holder.year.setText(hm.get("productionYear") + " год");
				else
					holder.year.setText("");

				if (hm.get("duration") != null && !hm.get("duration").equals("null"))
					holder.duration.setText(hm.get("duration") + " мин");
				else
					holder.duration.setText("");

				// These are reset before the rating check so that a movie with no rating does not
				// keep the previous row's icon and percentage.
				holder.like_icon.setImageDrawable(null);
				holder.rating.setText("");

				JSONObject rating_client = new JSONObject(hm.get("rating"));
				if (rating_client != null && rating_client.isNull("rating") == false) {
					Integer rating = rating_client.getInt("rating");
					Integer ratingCount = rating_client.getInt("ratingCount");
					// The rating is shown only when both numbers are positive, and 50 or above
					// counts as liked: 50 gives the like icon and "50%", while 49 gives the
					// dislike icon.
					if (ratingCount > 0 && rating > 0) {
						if (rating >= 50) {
							holder.like_icon.setImageResource(R.drawable.like_icon);
							holder.rating.setTextColor(Color.parseColor(applicationContext.getString(R.string.color_rating_positive)));
							holder.rating.setText(rating + "%");
						} else {
							holder.like_icon.setImageResource(R.drawable.do_not_like_icon);
							holder.rating.setTextColor(Color.parseColor(applicationContext.getString(R.string.color_rating_negative)));
							holder.rating.setText(rating + "%");
						}
					}
				}

				try {
					String url = ImageUrl.get(getContext().getResources().getString(R.string.cinema_images_url), hm.get("poster"), "128x128");
					if (url != null) {
						// A cached poster is decoded synchronously and faded in over 500 ms, so it
						// appears without waiting for the loader.
						if (HttpCache.getInstance().cached(url)) {
							InputStream instream = HttpCache.getInstance().get(url);
							if (instream != null) {
								AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
								alpha.setDuration(500);
								alpha.setFillAfter(true);
								holder.image.startAnimation(alpha);
								holder.image.setImageDrawable(Drawable.createFromStream(instream, "src"));
								instream.close();
							}
						}
						// The task is queued even after a cache hit. The Handler constructor
						// retags the ImageView with this url, so results for an earlier url bound
						// to the same recycled view are ignored.
						applicationContext.getImageLoaderPoolInstance().addTask(url, new Handler(holder.image, url));
					} else {
						// A recycled row must not keep the previous movie's poster or its load.
						holder.image.setImageDrawable(null);
						holder.image.setTag(null);
					}
				} catch (Exception e) {
					Log.v("payments", "Exception(MoviesAdapter::getView): " + e.toString());
				}
			} catch (Exception e) {
				Log.v("cinema", "Adapter:Movies: " + e.toString());
			}
		}

		return convertView;
	}

	/**
	 * Receives loader results for one ImageView and applies them only while the view still
	 * represents the requested url.
	 */
	private class Handler implements ImageLoader.Handler {
		private ImageView iv_;

		public Handler(ImageView iv, String url) {
			iv_ = iv;
			iv_.setTag(url);
		}

		public void requestFinished(Drawable image, String url, String error) {
			if (image != null && url.equals(iv_.getTag())) {
				// Fades only when nothing is displayed, so a poster already drawn from the cache
				// is replaced without a second fade.
				if (iv_.getDrawable() == null) {
					AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
					alpha.setDuration(500);
					alpha.setFillAfter(true);
					iv_.startAnimation(alpha);
				}
				iv_.setImageDrawable(image);
			}
			if (error != null) {
				error.equals("");
			}
		}

		public int getId() {
			// Ties the task id to the target ImageView rather than to the url.
			return iv_.hashCode();
		}
	}
}

/*
 * Shows stored reservations as history rows with movie and cinema titles, date, ticket count,
 * payment state and poster. getView fills each row directly from the Reservation getters.
 * loadImage draws a cached poster at once and queues a load on the shared image loader pool.
 * ImageHandler sets a loaded poster only while the ImageView's tag still equals its url, so
 * recycled rows ignore stale loads.
 */
package com.cinema.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cinema.db.Reservation;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.HttpCache;
import ru.privevik.pay.http.ImageLoader;

public class ReservationHistoryAdapter extends ArrayAdapter<Reservation> {
	public static String DATE_PATTERN = "dd MMMMM HH:mm";

	public ReservationHistoryAdapter(Context context,
			int textViewResourceId, List<Reservation> objects,
			ApplicationContext applicationContext) {
		super(context, textViewResourceId, objects);

		this.applicationContext = applicationContext;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		// The context given to the constructor must be an Activity, because the inflater is
		// fetched through a cast to Activity.
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) ((Activity) getContext())
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.history_row, parent, false);
		}

		Reservation r = getItem(position);

		if (r != null) {
			// The row carries its reservation's transaction id as its tag, so code holding the row
			// view can tell which reservation it shows.
			v.setTag(r.getTransactionId());

			TextView title = (TextView) v.findViewById(R.id.movieTitle);

			if (title != null) {
				title.setText(r.getMovieTitle());
			}

			TextView titleCinema = (TextView) v
					.findViewById(R.id.cinemaTitleHistory);
			if (titleCinema != null) {
				titleCinema.setText(r.getCinemaName());
			}

			TextView date = (TextView) v.findViewById(R.id.date);
			if (date != null) {
				date.setText(r.getDateString());
			}

			TextView ticketsView = (TextView) v.findViewById(R.id.tickets);

			// The word form depends on the count: 0 shows just "0", 1 shows "1 билет", and any
			// other count, such as 3, shows "3 билета". A null seat list leaves the text
			// untouched.
			if (ticketsView != null && r.getReservedSeats() != null) {
				int ticketsCount = r.getReservedSeats().size();

				String ticketsToken = " билета";

				if (ticketsCount == 0) {
					ticketsToken = "";
				} else if (ticketsCount == 1) {
					ticketsToken = " билет";
				}

				ticketsView.setText("" + ticketsCount + ticketsToken);
			}

			TextView paidSuccess = (TextView) v
					.findViewById(R.id.paid_success);

			if (paidSuccess != null) {
				// Only the exact status "paid" counts as paid; any other value, null included,
				// shows "Не оплачен" in the negative colour.
				if ("paid".equals(r.getPaymentStatus())) {
					paidSuccess.setVisibility(View.VISIBLE);
					paidSuccess.setText("Оплачен");
					paidSuccess.setTextColor(Color.parseColor(applicationContext.getResources().getString(
                            R.string.color_rating_positive)));
				} else {
					paidSuccess.setVisibility(View.VISIBLE);
					paidSuccess.setText("Не оплачен");
					paidSuccess.setTextColor(Color.parseColor(applicationContext.getResources().getString(
                            R.string.color_rating_negative)));
				}
			}

			if (r.getPosterURL() != null) {
				loadImage(R.id.poster, r.getPosterURL(), v);
			} else {
				// A recycled row must not keep the previous reservation's poster or its load.
				ImageView poster = (ImageView) v.findViewById(R.id.poster);
				if (poster != null) {
					poster.setImageDrawable(null);
					poster.setTag(null);
				}
			}
		}
		return v;
	}

	private void loadImage(int view_id, String url, View v_) {
		ImageView posterImage = (ImageView) v_.findViewById(view_id);
		// Blank or whitespace-only urls are neither drawn nor queued.
		if (url != null && url.trim().length() > 0
				&& posterImage != null) {
			if (HttpCache.getInstance().cached(url)) {
				InputStream inputStream = null;
				try {
					inputStream = HttpCache.getInstance().get(url);
					if (inputStream != null) {
						posterImage
								.setImageDrawable(Drawable.createFromStream(
										inputStream, "src"));
					}
				} catch (Exception e) {
					Log.v("payments",
							"Exception (PaymentHistoryDetailedActivity - loadImage): "
									+ e.getMessage());
				} finally {
					// The stream is closed in finally, so it is released even when decoding
					// throws.
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							Log.v("payments",
									"PaymentHistoryDetailedActivity - loadImage: cannot close stream");
						}
					}
				}
			}
		}

		// The load is queued even after a cache hit; ImageHandler's constructor retags the view
		// with this url, so older loads for it are dropped.
		if (url != null && url.trim().length() > 0) {
			applicationContext.getImageLoaderPoolInstance().addTask(url,
					new ImageHandler(posterImage, url));
		}
	}

	private class ImageHandler implements ImageLoader.Handler {
		private ImageView iv_;

		public ImageHandler(ImageView iv, String url) {
			iv_ = iv;
			iv_.setTag(url);
		}

		public void requestFinished(Drawable image, String url, String error) {
			// Unlike the movie list, there is no fade here; the image simply replaces whatever is
			// shown.
			if (image != null && url.equals(iv_.getTag())) {
				iv_.setImageDrawable(image);
			}
		}

		public int getId() {
			return iv_.hashCode();
		}
	}

	/**
	 * Supplies the colour strings and the image loader pool.
	 */
	private ApplicationContext applicationContext;

}

/*
 * Shows reviews as text-only rows, reusing the cinema row layout with its image and arrow hidden.
 * Each row's title joins author and authorTitle with a colon, and the description shows the
 * comment. Rows are not clickable.
 */
package com.cinema.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.zenlaro.R;
import ru.privevik.pay.http.ImageLoader;

public class Reviews extends HashMapAdapter {

	/**
	 * Caches a row's child views so recycled rows skip the lookups.
	 */
	static class ViewHolder {
		TextView title;
		TextView description;
		ImageView image;
	}

	private LayoutInflater inflater_;

	public Reviews(Activity activity, int textViewResourceId) {
		super(activity, textViewResourceId);
		this.inflater_ = LayoutInflater.from(activity);
	}

	public Reviews(Activity activity, int textViewResourceId,
			List<HashMap<String, String>> objects) {
		super(activity, textViewResourceId, objects);
		this.inflater_ = LayoutInflater.from(activity);
	}

	@Override
	public boolean isEnabled(int pos) {
		// Rows never take clicks.
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater_.inflate(R.layout.listview_row_cinemas, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.image.setImageResource(R.drawable.icon24);

		HashMap<String, String> hm = getItem(position);
		if (hm != null) {
			// The image is hidden on every bound row, so the icon set above is never visible
			// there.
			ImageView imageview = (ImageView) convertView.findViewById(R.id.image);
			if (imageview != null)
				imageview.setVisibility(View.GONE);

			ImageView imageview1 = (ImageView) convertView.findViewById(R.id.arrow);
			if (imageview1 != null)
				imageview1.setVisibility(View.GONE);
			// String concatenation turns a missing part into "null", so author "Анна" with no
			// authorTitle gives "Анна:null".
			holder.title.setText(hm.get("author") + ":" + hm.get("authorTitle"));
			holder.description.setText(hm.get("comment"));
		}

		return convertView;
	}

	/**
	 * Applies a loaded image only when the ImageView's tag matches the requested url.
	 */
	private class Handler implements ImageLoader.Handler {
		private ImageView iv_;

		public Handler(ImageView iv, String url) {
			iv_ = iv;
			iv_.setTag(url);
		}

		public void requestFinished(Drawable image, String url, String error) {
			if (image != null && iv_.getTag().equals(url))
				iv_.setImageDrawable(image);
			if (error != null) {
				error.equals("");
			}
		}

		public int getId() {
			return iv_.hashCode();
		}
	}
}

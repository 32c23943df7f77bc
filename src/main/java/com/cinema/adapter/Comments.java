/*
 * Shows read-only comment rows: the body comes from the comment value and the heading from the
 * user JSON as user:displayName. Rows are disabled, and the image and arrow are hidden. The inner
 * Handler applies a loaded drawable to an ImageView only while the view's tag still equals the
 * requested url.
 */
package com.cinema.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import ru.zenlaro.R;
import ru.privevik.pay.http.ImageLoader;

public class Comments extends HashMapAdapter  {

	private LayoutInflater inflater_;
	
	public Comments(Activity activity, int textViewResourceId) {
		super (activity, textViewResourceId);
		inflater_ = LayoutInflater.from (activity);
	}
	
	public Comments(Activity activity, int textViewResourceId, List<HashMap<String, String>> objects) {
		super(activity, textViewResourceId, objects);
        inflater_ = LayoutInflater.from(activity);
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	static class ViewHolder {
		TextView title;
		TextView description;
		ImageView image;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if(convertView == null) {
			// Uses listview_row_cinemas whatever resource id was passed to the constructor.
			convertView = inflater_.inflate(R.layout.listview_row_cinemas, parent, false);
			holder = new ViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.image = (ImageView) convertView.findViewById(R.id.image);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on every bind, then hidden below when the row has data.
		holder.image.setImageResource(R.drawable.icon24);

		HashMap<String, String> o = this.getItem(position);

        if (o != null) {
        	ImageView image = (ImageView) convertView.findViewById(R.id.image);
        	if (image != null) {
        		image.setVisibility(View.GONE);
        	}
        	
        	// Hidden because isEnabled() makes every row unclickable.
        	ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
        	if (arrow != null) {
        		arrow.setVisibility(View.GONE);
        	}
    		
        	holder.description.setText(o.get("comment"));
			
			try {
				JSONObject p = new JSONObject(o.get("user"));
				// Example: user "u1" and displayName "Guest" give "u1:Guest". If the JSON or
				// either key is missing, the title keeps its earlier text, which in a recycled row
				// is the previous comment's heading.
				holder.title.setText(p.getString("user") + ":" + p.getString("displayName"));
					
			} catch (Exception e) {
				Log.v("payments", "Exception(CinemasAdapter::getView): " + e.toString());
			}
        }
		
		return convertView;
	}

    private class Handler implements ImageLoader.Handler {
        private ImageView iv_;

        /**
         * Tagging the view with url lets a later bind retag it, so a result for an older url is
         * ignored.
         */
        public Handler(ImageView iv, String url) {
            iv_ = iv;
            iv_.setTag(url);
        }

        @Override
        public void requestFinished(final Drawable image, final String url, String errors) {
            if (image != null) {
                if (iv_.getTag().equals(url)) {
                    iv_.setImageDrawable(image);
                }
            }

            if (errors != null) {
                if (errors.equals(""));
            }
        }

        @Override
        public int getId() {
            return iv_.hashCode();
        }
    }
}

/*
 * Shows one screen-sized image per filename. getView() builds a sized URL, shows a progress layout
 * and draws the bitmap straight from HttpCache on a cache hit. It then also queues the URL on the
 * application's image loader pool. The inner Handler applies the loaded bitmap only if the
 * ImageView's tag still holds that URL, so a result for an earlier binding is ignored.
 */
package com.cinema.adapter;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cinema.helper.ImageUrl;

import java.io.InputStream;
import java.util.List;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.HttpCache;
import ru.privevik.pay.http.ImageLoader;

public class Images extends ArrayAdapter<String> {

	private LayoutInflater inflater_;
    private Activity activity;
	
	public Images(Activity activity, int textViewResourceId) {
		super(activity, textViewResourceId);
		inflater_ = LayoutInflater.from(activity);
		this.activity = activity;
	}
	
	public Images(Activity activity, int textViewResourceId, List<String> objects) {
        super(activity, textViewResourceId, objects);
        inflater_ = LayoutInflater.from(activity);
        this.activity = activity;
	}

	static class ViewHolder {
        ImageView image;
        LinearLayout progress_layout;
        String url;
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

        if (convertView == null) { 
			convertView = inflater_.inflate(R.layout.cell_image, parent, false);
		 	holder = new ViewHolder();
		 	holder.image = (ImageView) convertView.findViewById(R.id.image);
		 	holder.progress_layout = (LinearLayout) convertView.findViewById(R.id.progress_layout);
		 	
			convertView.setTag(holder);
        } else {
			holder = (ViewHolder) convertView.getTag();
		}
 
        // image size: screen size minus a 10dp margin
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Example: densityDpi 320 gives a 20 px margin, so a display 1080 px wide yields width
        // 1060.
        int width = display.getWidth() - (int)(10.0 * (metrics.densityDpi / 160.0));
        int height = display.getHeight() - (int)(10.0 * (metrics.densityDpi / 160.0));
        
        String filename = getItem(position);
        String url = null;
		// The size is passed as text such as "1060x1900".
		url = ImageUrl.get(getContext().getResources().getString(R.string.cinema_images_url), filename, width + "x" + height);
        
        // Reset first so a recycled cell shows the progress layout and not the previous image.
        holder.image.setImageDrawable(null);
        holder.image.setVisibility(View.GONE);
        holder.progress_layout.setVisibility(View.VISIBLE);

        holder.url = url;
        if (url != null) { 
			try {
				// On a cache hit the bitmap fades in over 500 ms. The drawable must be a
				// BitmapDrawable or the cast throws and the error is logged. The stream is closed
				// only after a successful decode.
				if (HttpCache.getInstance().cached(url)) { 
					InputStream content = HttpCache.getInstance().get(url);
					if (content != null) {
						AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
				        alpha.setDuration(500);
				        alpha.setFillAfter(true);
				        holder.image.startAnimation(alpha);

						holder.image.setImageBitmap(((BitmapDrawable) Drawable.createFromStream(content, "src")).getBitmap());
						holder.image.setVisibility(View.VISIBLE);
						holder.progress_layout.setVisibility(View.GONE);
						content.close();
					}
				}
				
				((ApplicationContext) activity.getApplicationContext()).getImageLoaderPoolInstance().addTask (url, new Handler(holder.image, holder.progress_layout, url));
			} catch (Exception e) {
				Log.v("payments", "Exception(ServiceAdapter::getView): " + e.toString()); 
			}
        }
		return convertView;
	}
	
    private class Handler implements ImageLoader.Handler {
        private ImageView iv_;
        private LinearLayout progress_layout_;
        
        /**
         * The constructor retags the view, so only the newest binding's URL passes the check in
         * requestFinished.
         */
        public Handler(ImageView iv, LinearLayout progress_layout, String url) {
            iv_ = iv;
            iv_.setTag(url);
            progress_layout_ = progress_layout;
        }

        @Override
        public void requestFinished(final Drawable image, final String url, String errors) {
            if (image != null) {
                if (iv_.getTag().equals(url)) {
                	if (iv_.getDrawable() == null) {
                		AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
        		        alpha.setDuration(500);
        		        alpha.setFillAfter(true);
        		        iv_.startAnimation(alpha);
                	}
                	
                	// The loader's drawable is cast to BitmapDrawable to get the bitmap.
                	iv_.setImageBitmap (((BitmapDrawable) image).getBitmap());
                	iv_.setVisibility (View.VISIBLE);
                	
                	if (progress_layout_ != null) {
                		progress_layout_.setVisibility(View.GONE);
                	}
                }
            }

            if (errors != null) {
                if (errors.equals(""));
            }
        }

        @Override
        public int getId() {
            // Ties the task id to this ImageView instance.
            return iv_.hashCode();
        }
    }
}

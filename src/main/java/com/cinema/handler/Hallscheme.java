/*
 * Renders a cinema hall seating scheme. setProperties first parses the seat categories, prices and
 * show details from a property map. requestFinished then receives the scheme text, fills the
 * title, cinema and date labels, and builds a colour legend. SchemeBuilder fills the placeholders
 * of a raw template on a background thread, and schemeBuilded hands the finished text to
 * HallschemeView. The category-to-colour map is shared state: requestFinished fills it before the
 * task starts, and the task and the view read it. setOnSeatSelectedListener and setProperties must
 * run before requestFinished, which dereferences the listener and reads the parsed fields.
 */
package com.cinema.handler;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cinema.draw.HallschemeView;
import com.cinema.draw.HallschemeView.OnSeatSelectedListener;
import com.cinema.helper.Alert;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.TextLoader;

public class Hallscheme implements TextLoader.Handler {

    private Activity activity_;
    private OnSeatSelectedListener onSeatSelectedListener_;
	private String movie_title_;
    private String movie_time_;
    private String movie_date_;
    private String cinema_title_;
    /**
     * Category name to whole-number price. A new map is made on each setProperties call, so
     * categories from an earlier call are dropped.
     */
    private HashMap<String,Integer> prices_;
    private List<Integer> selected_seats_ids_;
	/**
	 * Category name to colour string. It is filled while the legend is built and passed both into
	 * the template and to the view.
	 */
	HashMap<String,String> legend_prices_colors_;
    
    public Hallscheme(Activity activity) {
        activity_ = activity;
        selected_seats_ids_ = new Vector<Integer>();
    }
    
    public void setOnSeatSelectedListener(OnSeatSelectedListener onSeatSelectedListener) {
        onSeatSelectedListener_ = onSeatSelectedListener;
    }
    
    /**
     * Expects "seatCategories" to be a JSON array of objects with name and price, and "movie" and
     * "cinema" to be JSON objects with a title. The first missing key or malformed value throws.
     * That exception is only logged: categories parsed so far stay in prices_, and the later
     * fields keep their previous values.
     */
    public void setProperties(HashMap<String,String> properties) {
    	prices_ = new HashMap<String,Integer>();
    	try {
			JSONArray arr = new JSONArray(properties.get("seatCategories"));
    		for (int i = 0, len = arr.length(); i < len; i++) {
    			JSONObject obj = new JSONObject(arr.get(i).toString());
    			// A price such as "350" becomes 350. A price such as "350.00" makes parseInt
    			// throw, which ends parsing in the catch below.
    			prices_.put(obj.get("name").toString(), Integer.parseInt(obj.get("price").toString()));
    		}
    		
    		movie_title_ =  new JSONObject(properties.get("movie").toString()).get("title").toString();
    		cinema_title_ = new JSONObject(properties.get("cinema").toString()).get("title").toString();
    		movie_time_ = properties.get("time").toString();
    		movie_date_ = properties.get("date").toString();
    		
		} catch (Exception e) {
			Log.v("cinema", "Handler:Hallscheme: " + e.toString());
		}
    }

    @Override
    public void requestFinished(String output, String error) {
        // The branches are checked in order. A non-blank error shows an alert. Non-blank output is
        // rendered. Output that is empty or only whitespace shows the not-available message. Null
        // output with no error finishes the activity.
        if (error != null && error.trim().length() > 0) {
            Alert.showDialog(activity_, error);
        } else if (output != null && output.trim().length() > 0) {
        	activity_.setContentView(R.layout.details_hallscheme);

           	// A fresh map on each call keeps the template colours in step with the legend drawn
           	// below.
           	legend_prices_colors_ = new HashMap<String,String>();
        	TextView title_view = (TextView) activity_.findViewById(R.id.schedule);
        	if (title_view != null) {
        		title_view.setText(movie_title_);
        	}
        	TextView cinema_view = (TextView) activity_.findViewById(R.id.cinema);
        	if (cinema_view != null) {
        		cinema_view.setText(cinema_title_);
        	}
        	TextView date_view = (TextView) activity_.findViewById(R.id.date);
        	if (date_view != null) {
        		date_view.setText(movie_date_+ ", "+ movie_time_);
        	}

        	// Swatches are 20dp squares converted to pixels and rounded. At density 1.5, (int)(30
        	// + 0.5) gives 30 px; at density 2.0 it gives 40 px.
        	float scale = activity_.getResources().getDisplayMetrics().density;
           	LinearLayout onscheme_legend = (LinearLayout) activity_.findViewById(R.id.legend);
    		if (onscheme_legend != null) {
    			int i = 0;
    			ImageView image;
    			Bitmap bitmap;

    			// HashMap key order is unspecified, so which colour each category receives can
    			// differ from one run to another.
    			Iterator<String> it = prices_.keySet().iterator();
    			LinearLayout layout = new LinearLayout(activity_);
    			layout.setGravity(Gravity.CENTER_VERTICAL);
    			layout.setPadding(5, 5, 5, 5);
    			while (it.hasNext()) {
        			String category = it.next();
        			Integer price = prices_.get(category);
        			// Colours come from the string resources color_hallscheme_seat_price_0 to _2
        			// and cycle by i % 3. The fourth category (i = 3) reuses the _0 colour.
        			String color = activity_.getString(activity_.getResources().getIdentifier("color_hallscheme_seat_price_" + (i % 3), "string", activity_.getPackageName()));
        			legend_prices_colors_.put(category, color);
        			
        			bitmap = Bitmap.createBitmap((int)(20 * scale + 0.5f),(int)(20 * scale + 0.5f), Bitmap.Config.RGB_565);
        			bitmap.eraseColor(Color.parseColor(color));
            		bitmap = drawBorder(bitmap, Color.parseColor(activity_.getString(R.string.color_hallscheme_seat_border)));
        			image = new ImageView(activity_);
        			image.setImageBitmap(bitmap);
        			layout.addView(image);
        			TextView price_view = new TextView(activity_);
        			price_view.setGravity(Gravity.CENTER_VERTICAL);
        			price_view.setText(category + " - " + price + " руб.");
        			price_view.setPadding(10, 0, 10, 0);
        			price_view.setTypeface(Typeface.create((String) null, Typeface.BOLD));
        			layout.addView(price_view);
        			// Two categories share a row. The row is attached after indices 1, 3, 5 and so
        			// on, and a new row is started each time.
        			if ((i + 1) % 2 == 0) {
        				onscheme_legend.addView(layout);
        				layout = new LinearLayout(activity_);
        				layout.setGravity(Gravity.CENTER_VERTICAL);
        				layout.setPadding(5, 5, 5, 5);
        			}
        			i++;
    			}
    			// Attaches a last row holding a single category. With 3 categories, the row is
    			// attached at i = 1, the loop ends with i = 3, and (3 + 1) % 2 == 0 attaches the
    			// third. With 2 categories, i ends at 2, so the empty row is skipped.
    			if ((i + 1) % 2 == 0) {
    				onscheme_legend.addView(layout);
    			}
    			
				// One row holds both the reserved swatch and the selected swatch, each followed by
				// its label.
				LinearLayout reserved_layout = new LinearLayout(activity_);
				reserved_layout.setGravity(Gravity.CENTER_VERTICAL);
				reserved_layout.setPadding(5, 5, 5, 5);
    			bitmap = Bitmap.createBitmap((int)(20 * scale + 0.5f),(int)(20 * scale + 0.5f), Bitmap.Config.RGB_565);
    			bitmap.eraseColor(Color.parseColor(activity_.getString(R.string.color_hallscheme_seat_reserved)));
        		bitmap = drawBorder(bitmap, Color.parseColor(activity_.getString(R.string.color_hallscheme_seat_border)));
    			image = new ImageView(activity_);
    			image.setImageBitmap(bitmap);
    			reserved_layout.addView(image);
    			TextView reserved_view = new TextView(activity_);
    			reserved_view.setGravity(Gravity.CENTER_VERTICAL);
    			reserved_view.setText(activity_.getString(R.string.seats_reserved));
    			reserved_view.setPadding(10, 0, 10, 0);
    			reserved_view.setTypeface(Typeface.create((String) null, Typeface.BOLD));
    			reserved_layout.addView(reserved_view);

				reserved_layout.setGravity(Gravity.CENTER_VERTICAL);
				reserved_layout.setPadding(5, 5, 5, 5);
	   			bitmap = Bitmap.createBitmap((int)(20 * scale + 0.5f),(int)(20 * scale + 0.5f), Bitmap.Config.RGB_565);
    			bitmap.eraseColor(Color.parseColor(activity_.getString(R.string.color_hallscheme_seat_selected)));
        		bitmap = drawBorder(bitmap, Color.parseColor(activity_.getString(R.string.color_hallscheme_seat_border)));
				image = new ImageView(activity_);
				image.setImageBitmap(bitmap);
				reserved_layout.addView(image);
			
				TextView selected_view = new TextView(activity_);
				selected_view.setGravity(Gravity.CENTER_VERTICAL);
				selected_view.setText(activity_.getString(R.string.seats_selected));
				selected_view.setPadding(10, 0, 10, 0);
				selected_view.setTypeface(Typeface.create((String) null, Typeface.BOLD));
				reserved_layout.addView(selected_view);
    			
                onscheme_legend.addView(reserved_layout);
            }
    		
    		ToggleButton show_legend = (ToggleButton) activity_.findViewById(R.id.show_legend);
    		if (show_legend != null) {
    			// Unchecking the toggle sets the legend to GONE, so it also gives up its layout
    			// space.
    			show_legend.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    				public void onCheckedChanged(CompoundButton view, boolean toggle) {
    					if (onscheme_legend != null) {
        					onscheme_legend.setVisibility(toggle ? View.VISIBLE : View.GONE);
    					}
    				}
    			});
    		}
    		
            // The template is built off the UI thread. The listener receives the raw scheme text
            // at once, before the view is initialised.
            SchemeBuilder builder = new SchemeBuilder();
            builder.execute(output);
    		onSeatSelectedListener_.setSeatsInfo(output);
        } else if (output != null && output.trim().length() == 0) {
        	Alert.showDialog(activity_, activity_.getString(R.string.error_hallscheme_not_available));
        } else {
        	activity_.finish();
        }
    }
    
    public void registerationRequired(String error) {
    	
    }

    public void registrationRequired(String error) {
    	
    }
    
	/**
	 * Takes the raw scheme text as params[0] and returns the filled template. It reads activity_
	 * and legend_prices_colors_ from the background thread.
	 */
	public class SchemeBuilder extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String ... params) {
            InputStream instream = null;
            String scheme = "";
            try {
                // If reading the resource fails, scheme stays empty and every replacement below
                // leaves it empty.
                instream = activity_.getResources().openRawResource(R.raw.hallscheme);
                if (instream != null) {
                    scheme = ApplicationContext.streamToString(instream);
                }
            } catch (Exception e) {
                Log.v("HallScheme", "Cannot close stream");
            } finally {
                if (instream != null) {
                	try {
						instream.close();
					} catch (IOException e) {
						Log.v("HallScheme", "Cannot close stream");
					}
                }
            }
           
            String seats_price_colors = "";
            // Builds entries such as 'VIP':'<colour>', each ending in a comma. The ' selected'
            // entry added below follows that comma, so the object literal stays well formed.
            for (final String key : legend_prices_colors_.keySet()) {
            	seats_price_colors += "'" + escapeJsString(key) + "':" + "'" + legend_prices_colors_.get(key) + "',";
            }
            // The display width in pixels goes in as a bare number; the colour placeholders below
            // are wrapped in single quotes.
            scheme = scheme.replace("[[VIEW_WIDTH]]", activity_.getWindowManager().getDefaultDisplay().getWidth()+ "");
            scheme = scheme.replace("[[ROW]]", "'" + activity_.getString(R.string.color_hallscheme_row_number) + "'");
            scheme = scheme.replace("[[SCREEN]]", "'" + activity_.getString(R.string.color_hallscheme_screen) + "'");
            scheme = scheme.replace("[[SECTIONS]]", "{'sec_0':'" + activity_.getString(R.string.color_hallscheme_section_0) +
            		"', 'sec_1':'" + activity_.getString(R.string.color_hallscheme_section_1) + "', 'sec_2':'"  + activity_.getString(R.string.color_hallscheme_section_2) + "'}");
            scheme = scheme.replace("[[SEATS]]", "{" + seats_price_colors + " 'selected':'" + activity_.getString(R.string.color_hallscheme_seat_selected) + 
            		"', 'occupied':'" + activity_.getString(R.string.color_hallscheme_seat_reserved) + 
            		"', 'default':'" + activity_.getString(R.string.color_hallscheme_seat_price_default) + "'}");
            // Replaced last, so any placeholder-like text in the loaded data is not substituted by
            // the earlier calls.
            scheme = scheme.replace("[[HALLSCHEME]]", escapeScriptData(params[0]));
            return scheme;
       }

       @Override
       protected void onPostExecute(String scheme) {
           schemeBuilded(scheme);
       }
    }
    
    /**
     * Looks up the draw view and clears its cache and memory before loading. It also hides the
     * progress layout whenever a new picture is drawn. If init runs out of memory, the caches are
     * cleared again and the not-available alert is shown instead of the scheme.
     */
    protected void schemeBuilded(String scheme) {
        HallschemeView drawView = (HallschemeView) activity_.findViewById(R.id.draw_view);
        if (drawView != null) {
            try {
                drawView.clearCache(true);
            	drawView.freeMemory();
                drawView.setWebChromeClient(new WebChromeClient() {
                    public void onProgressChanged(WebView view, int progress) {
                    }
                });

            	drawView.setPictureListener(new WebView.PictureListener() {
					
					public void onNewPicture(WebView view, Picture picture) {
		                LinearLayout progress_layout = (LinearLayout) activity_.findViewById(R.id.progress_layout);
		                if (progress_layout != null) {
		                    progress_layout.setVisibility(View.GONE);
		                }
					}
				});
            
                drawView.init(activity_, scheme, legend_prices_colors_, onSeatSelectedListener_);
            }  catch (OutOfMemoryError e) {
                drawView.clearCache(true);
                drawView.freeMemory();
                Alert.showDialog(activity_, activity_.getString(R.string.error_hallscheme_not_available));
                e.printStackTrace();
            }
        }
    }
    
    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0, len = value.length(); i < len; i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes only "</" and the two line separators; quotes and backslashes pass through
     * unchanged.
     */
    private static String escapeScriptData(String value) {
        return value.replace("</", "<\\/")
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    /**
     * Paints a one-pixel frame onto the given bitmap and returns that same bitmap. On a 30×30
     * bitmap, rows 0 and 29 and columns 0 and 29 take the colour.
     */
    protected Bitmap drawBorder(Bitmap bitmap, int color) {
		for(int i = 0, len = bitmap.getWidth(); i < len; i++) {
			bitmap.setPixel(i, 0, color);
			bitmap.setPixel(i, bitmap.getHeight() - 1, color);
		}
		for(int i = 0, len = bitmap.getHeight(); i < len; i++) {
			bitmap.setPixel(0, i, color);
			bitmap.setPixel(bitmap.getWidth() - 1, i, color);
		}
		return bitmap;
    }
    
}

/*
 * Fills a movie detail screen from one loaded record and hosts sub-screens inside it. When the
 * JSON loader calls requestFinished, the layout is set, the record is kept in data_ and its id in
 * id_, and the poster, title and rating are drawn. The tab and date buttons are also wired there.
 * Each tab method starts a child activity through the group's LocalActivityManager, using id_ in
 * its URL, and moves that activity's decor view into child_layout. The schedules tab opens first,
 * so id_ must be set before any tab method runs; the date dialog later refreshes whichever list
 * activity is current.
 */
package com.cinema.handler;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cinema.DetailsActivity;
import com.cinema.ListViewActivity;
import com.cinema.TabbedActivity;
import com.cinema.Types;
import com.cinema.VideoPlayerActivity;
import com.cinema.helper.Alert;
import com.cinema.helper.ImageUrl;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.HttpCache;
import ru.privevik.pay.http.ImageLoader;
import ru.privevik.pay.http.JSONLoader;

public class Movie implements JSONLoader.Handler {
	/**
	 * The group whose window, views and LocalActivityManager every method here works on;
	 * sub-screens are embedded in it as child activities rather than shown as separate screens.
	 */
	private ActivityGroup activity_;
	/**
	 * Loader output, stored on every requestFinished call including error calls; the about tab
	 * reads its single record back from here.
	 */
	private List<HashMap<String, String>> data_;
	/**
	 * Movie id from the record's "id" field, or 0 when that field is absent; the tab methods build
	 * URLs such as "movies/<id>/schedules" from it.
	 */
	private int id_;
	
	public Movie(ActivityGroup activity) {
		activity_ = activity;
	}
	
	/**
	 * The layout is set before anything else, so error and empty cases still show details_movie. A
	 * non-empty error shows a dialog and fills nothing, output without exactly one record closes
	 * the activity, and a null record returns with the bare layout.
	 */
	public void requestFinished(List<HashMap<String, String>> output, String error) {
		activity_.setContentView(R.layout.details_movie);
		
		// Сохраняем данные
		this.data_ = output;
		
		// Both null and "" count as success.
		if (!(error == null || error.equals(""))) {
			Alert.showDialog(TabbedActivity.group, error);
		} else {
			// Exactly one record is expected; an empty list or a list of, say, three rows ends the
			// activity.
			if (this.data_ == null || this.data_.size() != 1) {
				activity_.finish();
			} else {
				// The id is read with Integer.parseInt, so a non-numeric value throws out of this
				// method before any view is filled; a missing id gives 0 and URLs like
				// "movies/0/schedules".
				HashMap<String, String> map = this.data_.get(0);
				if (map == null) {
					return;
				}
				
				// Устанавливаем идентификатор фильма для последующего использования
				this.id_ = (map.get("id") != null) ? Integer.parseInt(map.get("id")) : 0;

				// Заголовок
				TextView textview = (TextView)activity_.findViewById(R.id.title);
				if (textview != null) {
					textview.setText(activity_.getString(R.string.title_movies));
				}
				
				// Изображение
				ImageView image = (ImageView)activity_.findViewById(R.id.poster);
				if (image != null && map.get("poster") != null) {
					// The poster is asked for at 128x128 from the images base URL in resources;
					// the same url serves as cache key, loader task key and view tag.
					String url = ImageUrl.get(activity_.getResources().getString(R.string.cinema_images_url), map.get("poster"), "128x128");
					
					try {
						// Получаем объект из кеша
						if (HttpCache.getInstance().cached(url)) {
							InputStream instream = HttpCache.getInstance().get(url);
							if (instream != null) {
								image.setImageDrawable(Drawable.createFromStream(instream, "src"));
								instream.close();
							}
						}

						// При помощи пула обработчиков загружаем постер в виджет
						ApplicationContext applicationContext = (ApplicationContext)activity_.getApplicationContext();
						// The Handler constructor tags the image view with url, which is what its
						// requestFinished compares against later.
						applicationContext.getImageLoaderPoolInstance().addTask(url, new Handler(image, url));
						
					} catch (Exception ex) {
						// Any exception from the cache stream or the loader pool is only logged,
						// and the rest of the screen is still filled.
						Log.v("cinema", "Exception(ServiceAdapter::getView): " + ex.toString());
					}
				}

				// Наименование фильма
				textview = (TextView)activity_.findViewById(R.id.movie_name);
				if (textview != null && map.get("title") != null) {
					textview.setText(map.get("title"));
				}

				// Рейтинг фильма
				if (map.get("rating") != null) {
					try {
						// The rating field is itself JSON text, for example
						// {"rating":72,"ratingCount":10}; org.json get throws on a missing key,
						// which lands in the catch below and skips the rest of the rating display.
						JSONObject rating = new JSONObject(map.get("rating"));
						int rat = 0;
						int rat_count = 0;
						if (rating.get("rating") != null && rating.get("ratingCount") != null) {
							rat = rating.getInt("rating");
							rat_count = rating.getInt("ratingCount");
						}
						textview = (TextView)activity_.findViewById(R.id.rating_percent);
						// The percentage shows only when both numbers are positive; 72 gives "72%"
						// in the positive colour, while exactly 50 takes the negative colour.
						if (textview != null && rat_count > 0 && rat > 0) {
							textview.setText("" + rat + "%");	
							if (rat > 50) {
								textview.setTextColor(Color.parseColor(activity_.getString(R.string.color_rating_positive)));
							} else {
								textview.setTextColor(Color.parseColor(activity_.getString(R.string.color_rating_negative)));
							}
						} else if (textview != null){
							textview.setText("");
						}
						
						ImageView icon = (ImageView)activity_.findViewById(R.id.like_icon);
						if (rat_count > 0 && rat > 0) {
							// The icon uses >= 50 while the text colour uses > 50, so a rating of
							// exactly 50 shows the like icon next to negative-coloured text.
							if (rat >= 50) {
								icon.setImageResource(R.drawable.like_icon);
							} else {
								icon.setImageResource(R.drawable.do_not_like_icon);
							}
						} else if (textview != null){
							textview.setText("");
						}
					} catch(Exception ex) {
						Log.v("cinema", "Handler:movie: " + ex.toString());
					}
				}
				
				// Добавляем обработчик на стандартные кнопки
				RadioButton radio = (RadioButton)activity_.findViewById(R.id.tab_button_tickets);
				if (radio != null) { 
					radio.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) { 
							showTicketsTab();
						} 
					});
					
					// Переключаем табу
					radio.toggle();
					// toggle only changes the checked state and does not fire the click listener,
					// so showTicketsTab is called directly to make schedules the opening tab.
					showTicketsTab();
				}
				radio = (RadioButton)activity_.findViewById(R.id.tab_button_about);
				if (radio != null) {
					radio.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) { 
							showAboutTab();
						} 
					});
				}
				
				// Инициализируем календарик
				Button button = (Button)activity_.findViewById(R.id.choose_date);
				if (button != null) {
					button.setEnabled(true);
					button.setOnClickListener(new View.OnClickListener() { 
						public void onClick(View v) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.group);
							builder.setTitle(R.string.choose_date_dialog_title);
							// The item index is the day offset from today: item 0 keeps today, and
							// item 2 adds two days to the calendar.
							final String[] dates = activity_.getResources().getStringArray(R.array.dates);
							builder.setItems(dates, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int item) {
							    	Calendar cal = Calendar.getInstance();
							    	cal.add(Calendar.DAY_OF_YEAR, item);
							        Button button = (Button)activity_.findViewById(R.id.choose_date);
							        if (button != null) {
							        	button.setText(dates[item]);
							        }
							        
							        // Only a ListViewActivity current in the group is refreshed,
							        // such as the schedules tab; while the about tab is showing,
							        // picking a date just relabels the button. The date goes out
							        // as day, month and four-digit year with no separators.
							        if (activity_.getLocalActivityManager().getCurrentActivity() instanceof ListViewActivity) {
							        	ListViewActivity lv_activity = (ListViewActivity)activity_.getLocalActivityManager().getCurrentActivity();							        	
								        lv_activity.refresh(ListViewActivity.PARAMS_GROUP_DATE, "date=" + DateFormat.format("ddMMyyyy", cal.getTime()));
							        }
							    }
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});								
				}
			}
		}
	}
	
	/**
	 * Registration prompts are ignored by this handler.
	 */
	public void registrationRequired(String error) {}
	
	/**
	 * The date button is shown because only the schedules list reacts to a chosen date.
	 */
	private void showTicketsTab() {
		// Отображаем / прячем кнопку выбора даты
		Button button = (Button)activity_.findViewById(R.id.choose_date);
		if (button != null) {
			button.setVisibility(View.VISIBLE);
		}
		
		// Запускаем активити
		LocalActivityManager mgr = activity_.getLocalActivityManager();
		Intent intent = new Intent(activity_, ListViewActivity.class);
		intent.putExtra("com.cinema.type", Types.MOVIE_SCHEDULES);
		intent.putExtra("com.cinema.url", "movies/" + id_ + "/schedules");
		intent.putExtra("com.cinema.details_url", "schedules");
		intent.putExtra("com.cinema.layout_id", R.layout.listview_raw);
		intent.putExtra("com.cinema.step_loading", false);
		// Distance sorting is requested only when both coordinates are known; otherwise the list
		// gets no params_1 extra.
		if (TabbedActivity.latitude != null && TabbedActivity.longitude != null) {
			intent.putExtra("com.cinema.params_1", "sort=distance&latitude=" + TabbedActivity.latitude + "&longitude=" + TabbedActivity.longitude);
		}
		Window w = mgr.startActivity("movie_schedules", intent);
		View decor = null;
		if (w != null) {
			decor = w.getDecorView();
		}
				
    	// Добавляем дочерний View
    	LinearLayout child_layout = (LinearLayout)activity_.findViewById(R.id.child_layout);
    	// The old child view is removed first, so switching tabs replaces the embedded screen
    	// instead of stacking a second one below it.
    	if (decor != null && child_layout != null) {
    		child_layout.removeAllViews();
       		child_layout.addView(decor);
    	}
	}
	
	/**
	 * The date button is hidden, and the stored record travels as an extra so DetailsActivity
	 * receives the movie's fields along with its id and URL.
	 */
	private void showAboutTab() {
		// Отображаем / прячем кнопку выбора даты
		Button button = (Button)activity_.findViewById(R.id.choose_date);
		if (button != null) {
			button.setVisibility(View.GONE);
		}
		
		// Запускаем активити
		LocalActivityManager mgr = activity_.getLocalActivityManager();
		Intent intent = new Intent(activity_, DetailsActivity.class);
		intent.putExtra("com.cinema.type", Types.MOVIE_ABOUT);
		intent.putExtra("com.cinema.id", "" + id_);
		intent.putExtra("com.cinema.url", "movies/" + id_);
		// The record is passed only when exactly one row is stored, matching the check in
		// requestFinished.
		if (data_ != null && data_.size() == 1) {
			intent.putExtra("com.cinema.data", data_.get(0));
		}
		Window w = mgr.startActivity("movie_about", intent);
		
		View decor = null;
		if (w != null) {
			decor = w.getDecorView();
		}
				
    	// Добавляем дочерний View
    	LinearLayout child_layout = (LinearLayout)activity_.findViewById(R.id.child_layout);
    	if (decor != null && child_layout != null) {
    		child_layout.removeAllViews();
       		child_layout.addView(decor);
    	}		
	}
	
	private void showMoreTab() {
		// Отображаем / прячем кнопку выбора даты
		Button button = (Button)activity_.findViewById(R.id.choose_date);
		if (button != null) {
			button.setVisibility(View.GONE);
		}
		
		// Запускаем активити
		LocalActivityManager mgr = activity_.getLocalActivityManager();
		Intent intent = new Intent(activity_, DetailsActivity.class);
		intent.putExtra("com.cinema.type", Types.MOVIE_MORE);
		intent.putExtra("com.cinema.id", "" + id_);
		intent.putExtra("com.cinema.url", "movies/" + id_);
		if (data_ != null && data_.size() == 1) {
			intent.putExtra("com.cinema.data", data_.get(0));
		}
		Window w = mgr.startActivity("movie_more", intent);
		
		View decor = null;
		if (w != null) {
			decor = w.getDecorView();
		}
				
    	// Добавляем дочерний View
    	LinearLayout child_layout = (LinearLayout)activity_.findViewById(R.id.child_layout);
    	if (decor != null && child_layout != null) {
    		child_layout.removeAllViews();
       		child_layout.addView(decor);
    	}		
	}
	
	private void showTrailerTab() {
		// Отображаем / прячем кнопку выбора даты
		Button button = (Button)activity_.findViewById(R.id.choose_date);
		if (button != null) {
			button.setVisibility(View.GONE);
		}
		
		// Запускаем активити
		LocalActivityManager mgr = activity_.getLocalActivityManager();		
		String trailer_url = "http://video.example/movies/386b4a9f8d.360.mp4";
		Intent intent = new Intent(activity_, VideoPlayerActivity.class);
		intent.putExtra("com.cinema.trailer_url", trailer_url);
		if (data_ != null && data_.size() == 1) {
			intent.putExtra("com.cinema.data", data_.get(0));
		}
		Window w = mgr.startActivity("movie_trailer", intent);
		
		View decor = null;
		if (w != null) {
			decor = w.getDecorView();
		}
				
    	// Добавляем дочерний View
    	LinearLayout child_layout = (LinearLayout)activity_.findViewById(R.id.child_layout);
    	if (decor != null && child_layout != null) {
    		child_layout.removeAllViews();
       		child_layout.addView(decor);
    	}		
	}
	
	//
	// Обработчик загрузки картинки афиши
	//
	private class Handler implements ImageLoader.Handler { 
		/**
		 * The view whose drawable this loader result may replace; its tag holds the url it is
		 * currently waiting for.
		 */
		private ImageView iv_;

		/**
		 * Setting the tag here means a newer Handler for the same view overwrites it, so an older
		 * download finishing late is dropped by the check in requestFinished.
		 */
		public Handler(ImageView iv, String url){
			iv_ = iv;
			iv_.setTag(url);
		}

		public void requestFinished(Drawable image, String url, String msg) {
			// Ставим картинку, если виджет всё ещё ждёт этот адрес
			if (image != null && iv_.getTag().equals(url)){
				iv_.setImageDrawable(image);
			}

			// Проверяем на наличие ошибок
			if (msg != null) {
				if (!msg.equals("")) { }
			}
		}

		/**
		 * The task is identified by the target image view's hashCode, so tasks for the same view
		 * share one id.
		 */
		public int getId(){
			return iv_.hashCode();
		}
	}	
}

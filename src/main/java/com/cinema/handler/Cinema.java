/*
 * Fills the cinema details screen when the JSON request for one cinema finishes. It binds the
 * title, photo and name, wires the schedule and overview tabs, the map button and the date picker,
 * and then opens the schedule tab. The loaded rows are kept in data_ and the cinema id in id_, and
 * the tab methods read both later to build their intents, so they depend on requestFinished having
 * run with one row. Each tab starts a child activity in the group's LocalActivityManager and moves
 * that child's window view into child_layout, replacing what was there. An error string shows a
 * dialog; any other result that is not exactly one row closes the group activity.
 */
package com.cinema.handler;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.cinema.MapActivity;
import com.cinema.MapMarker;
import com.cinema.TabbedActivity;
import com.cinema.Types;
import com.cinema.helper.Alert;
import com.cinema.helper.ImageUrl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.HttpCache;
import ru.privevik.pay.http.ImageLoader;
import ru.privevik.pay.http.JSONLoader;

public class Cinema implements JSONLoader.Handler {
	/**
	 * Cinema id from the loaded row, or 0 when the row has no "id". The schedule, overview and
	 * review URLs are built from it.
	 */
	private int id_;
	/**
	 * Rows from the last request. The overview tab passes the single row on to its child activity.
	 */
	private List<HashMap<String, String>> data_;
	private ActivityGroup activity_; // ряд активити внутри здания кино (1. расписание, 2. о кино и т.д.)
	
	/**
	 * Конструктор
	 * @param activity группа активити кинотеатра
	 */
	public Cinema(ActivityGroup activity) {
		activity_ = activity;
	}

	
	@SuppressWarnings("deprecation")
	@Override
	public void requestFinished(List<HashMap<String, String>> data, String error) {
		// The layout is set before any branch, so the error dialog and the finish path both run
		// with this content view in place.
		activity_.setContentView(R.layout.details_cinema);
		data_ = data;
		
		// вывод ошибки
		if (error != null && !error.equals("")){
			// The dialog is attached to TabbedActivity.group, not activity_. In this case the
			// screen stays open with its views unfilled.
			Alert.showDialog(TabbedActivity.group, error);
		} 
		// вывод информации о кинотеатре
		else if (data != null && data.size() == 1) { 
			HashMap<String, String> cinema_data = data.get(0);

			if (cinema_data != null) {
				// For example, an id of "17" gives 17, and the schedule URL then becomes
				// cinemas/17/schedules.
				id_ = (cinema_data.get("id") != null) ? Integer.parseInt(cinema_data.get("id")) : 0;

				final TextView title = (TextView)activity_.findViewById(R.id.title); // создание заголовка активити
				if (title != null) {
					title.setText(activity_.getString(R.string.title_cinemas));
				}

				// отображение изображения кинотеатра, если имеется
				ImageView photo = (ImageView)activity_.findViewById(R.id.photo);
				if (photo != null && cinema_data.get("photos") != null) {
					try {
						// The photos value is a JSON array string, and only its first element is
						// used. For example, ["a.jpg","b.jpg"] requests a.jpg at size 128x128.
						JSONArray json_array = new JSONArray(cinema_data.get("photos"));

						if (json_array != null && json_array.length() > 0) {
							String url = ImageUrl.get(activity_.getResources().getString(R.string.cinema_images_url), json_array.get(0).toString(), "128x128");

							// A cached copy is shown at once. The loader task below is still
							// queued, so the view can be set again when that download finishes.
							if (HttpCache.getInstance().cached(url)) {
								InputStream stream = HttpCache.getInstance().get(url);

								if (stream != null) {
									photo.setImageDrawable(Drawable.createFromStream(stream, "src"));
									stream.close();
								}
							}

							ApplicationContext applicationContext = (ApplicationContext)activity_.getApplicationContext();
							// The Handler constructor tags the ImageView with url, and its
							// callback checks that tag before setting the drawable.
							applicationContext.getImageLoaderPoolInstance().addTask(url, new Handler(photo, url));
						}

					} catch (Exception e) {
						// A failure in the JSON parse, cache read or stream close is only logged,
						// and the ImageView keeps whatever it showed before.
						Log.v("cinema", "Exception(ServiceAdapter::getView): " + e.toString());
					}
				}

				//	Отображение названия кинотеатра, если имеется
				TextView cinema_name = (TextView)activity_.findViewById(R.id.cinema_name);
				if (cinema_name != null && cinema_data.get("title") != null) {
					cinema_name.setText(cinema_data.get("title"));
				}

				// кнопка "Расписание" - прорисовка расписания
				RadioButton schedule = (RadioButton)activity_.findViewById(R.id.tab_button_schedule);
				if (schedule != null) {
					schedule.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showScheduleTab();
						}
					});
					// On a RadioButton, toggle only checks it. The schedule button is therefore
					// marked before its tab is shown, making the schedule the first tab each time
					// data arrives.
					schedule.toggle();
					showScheduleTab();
				}

				// кнопка "Обзор" - обзор кинотеатра
				RadioButton overview = (RadioButton)activity_.findViewById(R.id.tab_button_overview);
				if (overview != null) {
					overview.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showOverviewTab();
						}
					});					
				}

				// кнопка "Открыть карту"
				Button button_map = (Button)activity_.findViewById(R.id.btn_map);
				if (button_map != null) {
					button_map.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ArrayList<MapMarker> markers = new ArrayList<MapMarker>();

							try {
								// Location is read only when the button is clicked. If location,
								// id or a coordinate is missing or malformed, the error is logged
								// and the map still opens, with an empty marker list, because the
								// marker is added only at the end of the block.
								JSONObject location = new JSONObject(cinema_data.get("location"));								
								MapMarker marker = new MapMarker();
								marker.longitude = Double.parseDouble(location.get("longitude").toString());
								marker.latitude = Double.parseDouble(location.get("latitude").toString());
								marker.title = cinema_data.get("title");
								marker.description = cinema_data.get("description");
								marker.url = "cinemas";
								marker.id = Integer.parseInt(cinema_data.get("id"));
								marker.type = Types.CINEMAS;
								markers.add(marker);								
							} catch (Exception e) {
								Log.v("cinema", "Cinema::requestFinished(): "+e.toString());
							}

							Intent intent = new Intent(activity_, MapActivity.class);
							intent.putExtra("com.cinema.markers", markers);
							intent.putExtra("com.cinema.first_marker_center", true);
							activity_.startActivity(intent);
						}
					});
				}

				// Дата
				Button button = (Button)activity_.findViewById(R.id.choose_date);

				if (button != null) {
					button.setEnabled(true);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder add_builder = new AlertDialog.Builder(TabbedActivity.group);
							add_builder.setTitle(R.string.choose_date_dialog_title);

							// The item index is the day offset from today: item 0 gives today and
							// item 2 gives two days ahead, added to the calendar below.
							final String[] dates = activity_.getResources().getStringArray(R.array.dates);
							add_builder.setItems(dates, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									Calendar calendar = Calendar.getInstance();
									calendar.add(Calendar.DAY_OF_YEAR, item);

									Button button = (Button)activity_.findViewById(R.id.choose_date);

									if (button != null) {
										button.setText(dates[item]);
									}

									LocalActivityManager lmgr = activity_.getLocalActivityManager();

									// Only a ListViewActivity, which is what the schedule tab
									// starts, is refreshed. With the overview tab showing, only
									// the button text changes.
									if (lmgr.getCurrentActivity() instanceof ListViewActivity) {
										ListViewActivity lv_activity = (ListViewActivity)activity_.getLocalActivityManager().getCurrentActivity();
										// The format gives date= followed by the two-digit day,
										// two-digit month and four-digit year with no separators.
										lv_activity.refresh(ListViewActivity.PARAMS_GROUP_DATE, "date=" + DateFormat.format("ddMMyyyy", calendar.getTime()));
									}
								}
							});

							AlertDialog add_alert = add_builder.create();
							add_alert.show();
						}
					});
				}
			}

		} else {
			// A null result, an empty one or more than one row closes the whole group activity.
			activity_.finish();
		}
	}


	@Override
	public void registrationRequired(String error) {
	}

	
	/**
	 * Показывает вкладку расписания кинотеатра
	 */
	private void showScheduleTab() {
		// The date button is visible only on the schedule tab; the overview and review tabs hide
		// it.
		Button button = (Button)activity_.findViewById(R.id.choose_date);
		if (button != null) {
			button.setVisibility(View.VISIBLE);
		}
		LocalActivityManager mgr = activity_.getLocalActivityManager();
		Intent intent = new Intent(activity_, ListViewActivity.class);
		intent.putExtra("com.cinema.type", Types.CINEMA_SCHEDULES);
		intent.putExtra("com.cinema.url", "cinemas/" + id_ + "/schedules");
		intent.putExtra("com.cinema.details_url", "schedules");
		intent.putExtra("com.cinema.layout_id", R.layout.listview_raw);		
		intent.putExtra("com.cinema.step_loading", false);
		intent.putExtra("com.cinema.params_1", "sort=name");
		
		// startActivity returns the child's window or null. On null, child_layout keeps its
		// previous content.
		Window w = mgr.startActivity("cinema_schedules", intent);
		View view = null;
		if (w != null) {
			view = w.getDecorView();
		}
		
		LinearLayout child_layout = (LinearLayout)activity_.findViewById(R.id.child_layout);
		if (view != null && child_layout != null) {
			// Clearing first keeps exactly one tab's view in the container.
			child_layout.removeAllViews();
			child_layout.addView(view);
		}
	}

	/**
	 * Показывает вкладку обзора кинотеатра
	 */
	private void showOverviewTab() {
		Button button = (Button)activity_.findViewById(R.id.choose_date);
		if (button != null) {
			button.setVisibility(View.GONE);
		}		
		LocalActivityManager mgr = activity_.getLocalActivityManager();
		Intent intent = new Intent(activity_, DetailsActivity.class);
		intent.putExtra("com.cinema.type", Types.CINEMA_OVERVIEW);
		intent.putExtra("com.cinema.id", "" + id_);		
		intent.putExtra("com.cinema.url", "cinema/" + id_);
		
		// The row is passed as the com.cinema.data extra only when exactly one row was loaded.
		if (data_ != null && data_.size() == 1)
		intent.putExtra("com.cinema.data", data_.get(0));
		
		Window w = mgr.startActivity("cinema_overview", intent);
		View view = null;
		if (w != null) {
			view = w.getDecorView();
		}
		
		LinearLayout child_layout = (LinearLayout)activity_.findViewById(R.id.child_layout);
		if (view != null && child_layout != null) {
			child_layout.removeAllViews();
			child_layout.addView(view);
		}
	}

	/**
	 * Показывает вкладку отзывов о кинотеатре
	 */
	@SuppressWarnings("unused")
	private void showReviewTab() {
		Button button = (Button)activity_.findViewById(R.id.choose_date);
		if (button != null) {
			button.setVisibility(View.GONE);
		}		
		LocalActivityManager mgr = activity_.getLocalActivityManager();
		Intent intent = new Intent(activity_, ListViewActivity.class);
		intent.putExtra("com.cinema.type", Types.CINEMA_REVIEWS);
		intent.putExtra("com.cinema.url", "cinemas/" + id_ + "/reviews");	
		intent.putExtra("com.cinema.layout_id", R.layout.listview_raw);
		intent.putExtra("com.cinema.step_loading", false);
		
		Window w = mgr.startActivity("cinema_reviews", intent);
		View view = null;
		if (w != null) {
			view = w.getDecorView();
		}
		
		LinearLayout child_layout = (LinearLayout)activity_.findViewById(R.id.child_layout);
		if (view != null && child_layout != null) {
			child_layout.removeAllViews();
			child_layout.addView(view);
		}
	}

	/**
	 * Устанавливает загруженное изображение, если ImageView всё ещё ждёт этот url
	 */
	private class Handler implements ImageLoader.Handler {
		/**
		 * This is not android.os.Handler. Inside Cinema, the name Handler refers to this
		 * ImageLoader callback.
		 */
		private ImageView iv_;

		public Handler(ImageView iv, String tag) {
			iv_ = iv;
			iv_.setTag(tag);
		}

		@Override
		public void requestFinished(Drawable drawable, String url, String error) {
			// The tag check drops a result for a url that the view no longer shows, for example
			// when the view has since been tagged with another photo's url.
			if (drawable != null && iv_.getTag().equals(url)) {
				iv_.setImageDrawable(drawable);
			}

			if (error != null && error.equals("")) {
			}
		}

		@Override
		public int getId() {
			// The ImageView's identity hash serves as the id, so tasks for the same view report
			// the same id.
			return iv_.hashCode();
		}
	}
}

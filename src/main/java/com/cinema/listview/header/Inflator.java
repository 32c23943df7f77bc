/*
 * Builds the header strip above a list screen and wires its controls to the owning
 * ListViewActivity. inflate clears the placeholder, inflates the header layout chosen by the list
 * type, sets the title and city label, then looks up each optional sort, filter, map, city and
 * date control by id and attaches listeners; controls missing from the chosen layout are skipped
 * by null checks. The sort and filter listeners call activity.refresh with a parameter group and a
 * query fragment. chooseCity and chooseDates show dialogs on TabbedActivity.group, record the
 * choice and refresh, while showCities and showStations start JSONLoader requests whose responses
 * go to Cities or Subway handlers.
 */
package com.cinema.listview.header;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cinema.ListViewActivity;
import com.cinema.MapActivity;
import com.cinema.TabbedActivity;
import com.cinema.Types;
import com.cinema.handler.Cities;
import com.cinema.handler.Subway;

import java.util.Calendar;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.JSONLoader;

public class Inflator {
	static int genre_selected_ = 0;
	/**
	 * Index of the last item picked in the date dialog; reset to 0 whenever a schedule header is
	 * inflated and set in chooseDates.
	 */
	static int date_selected_ = 0;
	
	/**
	 * type picks the header: MOVIES, CINEMAS, CINEMA_SCHEDULES or MOVIE_SCHEDULES. Other
	 * values inflate nothing, and nothing happens at all without the placeholder view.
	 */
	static public void inflate(int type, final ListViewActivity activity) 
	{		
		LayoutInflater inflater_ = LayoutInflater.from(activity);
		// Every header is inflated into this container, so its absence skips the whole method.
		LinearLayout child_placeholder_ = (LinearLayout) activity.findViewById(R.id.child_placeholder);
						
		// Read for the stored city name and id and the subway label used below.
		SharedPreferences settings = activity.getSharedPreferences(activity.getResources().getString(R.string.app_preferences), Activity.MODE_PRIVATE);		
		if (child_placeholder_ != null)
		{
			// Cleared first so calling inflate again replaces the old header instead of stacking a
			// second one under it.
			child_placeholder_.removeAllViews();										
			switch (type)
			{			
				case Types.CINEMAS:
					// Attached to the placeholder immediately so the new views can be found
					// through activity.findViewById in the lines that follow.
					inflater_.inflate(R.layout.header_cinemas, child_placeholder_, true);										
					
					TextView title_ = (TextView) activity.findViewById(R.id.title);
					if (title_ != null)
						title_.setText(activity.getResources().getString(R.string.title_cinemas));	
					
					Button map = (Button) activity.findViewById(R.id.show_on_map_all);
					if (map != null)
						map.setOnClickListener(new OnClickListener() {						
							public void onClick(View v) {								
								// The map request reuses the list's current request parameters, so
								// the map shows the same filtered set of cinemas.
								String url = "cinemas/geo?" + activity.getRequestParams();
								
								Intent intent = new Intent(activity, MapActivity.class);
								intent.putExtra("com.cinema.url", url);
								intent.putExtra("com.cinema.first_marker_center", true);
								// Started through the tab group so the map opens inside the tab
								// host rather than as a separate activity.
								TabbedActivity.group.startActivity("Map", "", intent, 0);						
							}
						});				
					
					Button choose_city = (Button) activity.findViewById(R.id.choose_city);
					if (choose_city != null)	
					{
						choose_city.setVisibility(View.VISIBLE);
						// Falls back to a fixed city name when none has been saved; the shared
						// block further down may overwrite it from the loaded city list.
						choose_city.setText(settings.getString("city_name", "Москва"));
					}
				break;
				
				case Types.CINEMA_SCHEDULES:
					// Zero is the first date item, which chooseDates treats as an offset of zero
					// days, i.e. today.
					date_selected_ = 0;
					inflater_.inflate(R.layout.header_cinema_schedules, child_placeholder_, true);
					
					title_ = (TextView) activity.findViewById(R.id.title);
					if (title_ != null)
						title_.setText(activity.getResources().getString(R.string.title_cinemas));
				break;
				
				case Types.MOVIES:
					inflater_.inflate(R.layout.header_movies, child_placeholder_, true);
					
					title_ = (TextView) activity.findViewById(R.id.title);
					if (title_ != null)
						title_.setText(activity.getResources().getString(R.string.title_movies));
					
					choose_city = (Button) activity.findViewById(R.id.choose_city);
					if (choose_city != null)	
					{
						choose_city.setVisibility(View.VISIBLE);
						choose_city.setText(settings.getString("city_name", "Москва"));
					}
				break;
				
				case Types.MOVIE_SCHEDULES:
					date_selected_ = 0;
					inflater_.inflate(R.layout.header_movie_schedules, child_placeholder_, true);
					
					title_ = (TextView) activity.findViewById(R.id.title);
					if (title_ != null)
						title_.setText(activity.getResources().getString(R.string.title_movies));
				break;
			}
						
			RadioButton filter = (RadioButton) activity.findViewById(R.id.filter_name);
			if (filter != null)	
			{
				// Uses a checked-change listener and acts only on checking, so the button being
				// unchecked when another sort is chosen does not send a second refresh.
				filter.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked)
							activity.refresh(ListViewActivity.PARAMS_GROUP_SORT, "sort=name");
					}
				});				
			}
			
			filter = (RadioButton) activity.findViewById(R.id.filter_rating);
			if (filter != null)	
			{
				// A click listener fires on every tap, including a tap on the already checked
				// button, which refreshes again with the same sort.
				filter.setOnClickListener(new OnClickListener() {					
					public void onClick(View v) {
						activity.refresh(ListViewActivity.PARAMS_GROUP_SORT, "sort=rating");						
					}
				});
			}
			
			filter = (RadioButton) activity.findViewById(R.id.filter_showcount);
			if (filter != null)	
			{
				filter.setOnClickListener(new OnClickListener() {					
					public void onClick(View v) {
						activity.refresh(ListViewActivity.PARAMS_GROUP_SORT, "sort=showcount");						
					}
				});
			}
			
			filter = (RadioButton) activity.findViewById(R.id.filter_distance);
			if (filter != null)	
			{
				filter.setOnClickListener(new OnClickListener() {					
					public void onClick(View v) {
						// Coordinates are added only when both are known; otherwise the distance
						// sort is requested with no location at all.
						if (TabbedActivity.latitude != null && TabbedActivity.longitude != null)					
							activity.refresh(ListViewActivity.PARAMS_GROUP_SORT, "sort=distance&latitude=" + TabbedActivity.latitude + 
									"&longitude=" + TabbedActivity.longitude);
						else
							activity.refresh(ListViewActivity.PARAMS_GROUP_SORT, "sort=distance");							
					}
				});
			}					    	
			
			filter = (RadioButton) activity.findViewById(R.id.filter_showcount);
			OnClickListener click_listener = new OnClickListener() {
				public void onClick(View v) {
					activity.refresh(ListViewActivity.PARAMS_GROUP_SORT, "sort=showcount");						
				}				
			};
			
			if (filter != null)
				filter.setOnClickListener(click_listener);
			
			final Button buttonSubway= (Button) activity.findViewById(R.id.filter_stations);			
	    	if (buttonSubway != null) {
	    		// The station filter is shown and wired only when the settings allow subway
	    		// filtering; otherwise it keeps its layout visibility and has no listener.
	    		if (TabbedActivity.isShowSubway(settings)) {
	    			buttonSubway.setVisibility(View.VISIBLE);
	    			buttonSubway.setText(settings.getString("subwayName", activity.getString(R.string.filter_by_subway)));
	    			buttonSubway.setOnClickListener(new OnClickListener() {				
						public void onClick(View v) {
							// Disabled before the request starts so further taps cannot launch
							// more station requests.
							buttonSubway.setEnabled(false);
							buttonSubway.setClickable(false);
							showStations(activity);
						}
					});
	    		}
	    	}
			
			Button map = (Button) activity.findViewById(R.id.show_on_map);
			if (map != null)
			{
				map.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						activity.showMapMarkers();
					}
				});
			}						
			
			Button choose_city = (Button) activity.findViewById(R.id.choose_city);
			if (choose_city != null)
			{
				// The stored city id defaults to 0 when nothing has been saved.
				int city = settings.getInt("city", 0);
				
				// cities_ids_ and cities_names_ are parallel lists: with ids [1, 2, 5] and city 5,
				// indexOf gives 2 and the third name is shown. An id missing from the list leaves
				// the text set earlier.
				if (TabbedActivity.cities_ids_.contains(city))
				{
					choose_city.setText(TabbedActivity.cities_names_.get(TabbedActivity.cities_ids_.indexOf(city)));
				}
				
				choose_city.setEnabled(true);
				
				choose_city.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						chooseCity(activity);		
					}
				});
			}
			
			Button choose_date = (Button) activity.findViewById(R.id.choose_date);
			if (choose_date != null)
			{
				choose_date.setEnabled(true);
				
				choose_date.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						chooseDates(activity);	
					}
				});
			}

			ToggleButton filter_online = (ToggleButton) activity.findViewById(R.id.filter_online);
			if (filter_online != null)
			{
				// An empty fragment clears the online group, so unchecking removes the isSale
				// filter.
				filter_online.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
						if (checked)
							activity.refresh(ListViewActivity.PARAMS_GROUP_ONLINE, "isSale=1");
						else
							activity.refresh(ListViewActivity.PARAMS_GROUP_ONLINE, "");
					}
				});
				
			}
			
			ToggleButton filter_online_schedule = (ToggleButton) activity.findViewById(R.id.filter_online_schedule);
			if (filter_online_schedule != null)
			{
				filter_online_schedule.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
						if (checked)
							activity.refresh(ListViewActivity.PARAMS_GROUP_FILTER_SCHEDULE, "yes");
						else
							activity.refresh(ListViewActivity.PARAMS_GROUP_FILTER_SCHEDULE, "");
					}
				});
				
			}
		}
	}
	
	static public void showCities(ListViewActivity activity) {
		// Requests the city list from the service; the Cities handler receives and processes the
		// response.
		JSONLoader request_ = new JSONLoader(activity.getResources().getString(R.string.cinema_service_url), 
											 activity.getResources().getString(R.string.cinema_cookie_domain), new Cities(activity), 
											 (ApplicationContext) activity.getApplication(),
											 activity.getResources().getString(R.string.cinema_auth_header_data));
    	request_.execute(new String[] { "cities" });
	}
	
    public static void showStations(final ListViewActivity activity) {
    	SharedPreferences settings = activity.getSharedPreferences(
				activity.getResources().getString(R.string.app_preferences),
				Activity.MODE_PRIVATE);
    	int city = settings.getInt("city", 0);

		JSONLoader request_ = new JSONLoader(activity.getResources().getString(R.string.cinema_service_url),
				activity.getResources().getString(R.string.cinema_cookie_domain),
				new Subway(activity),
				(ApplicationContext) activity.getApplication(),
				activity.getResources().getString(R.string.cinema_auth_header_data));
		
		// The path is built from the stored city id, e.g. city 2 gives "cities/2/subway".
		request_.execute(new String[] { "cities/" + city + "/subway" });
	}
	
	public static void chooseCity(final ListViewActivity activity)
    {
		// The dialog items keep the order of cities_names_, so the clicked index also indexes that
		// list.
		final String[] items = TabbedActivity.cities_names_.toArray(
				new String[TabbedActivity.cities_names_.size()]);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.group);
        final SharedPreferences settings = activity.getSharedPreferences(activity.getResources().getString(R.string.app_preference), Activity.MODE_PRIVATE);
		// -1 means no item is preselected; it stays -1 when no city is saved and also when the
		// saved id is not in cities_ids_, since indexOf returns -1.
		int selected_pos = -1;        
		
		int selected = settings.getInt("city", -1);
		
		if (selected >= 0)
		{
			selected_pos = TabbedActivity.cities_ids_.indexOf(selected);
		}

        builder.setTitle("Выбор города");
        builder.setSingleChoiceItems(items, selected_pos, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {                
            	final String city_name = items[item]; 
            	// The index is found again by name; if two cities share a name, indexOf returns
            	// the first one.
            	final int index = TabbedActivity.cities_names_.indexOf(city_name);                         		            	
            		
            	SharedPreferences.Editor prefsEditor = settings.edit();
                // The id comes from the same index in the parallel id list.
                prefsEditor.putInt("city", TabbedActivity.cities_ids_.get(index));
                prefsEditor.putString("city_name", city_name);
                // The station choice belongs to the previous city, so position, id and label are
                // reset to the unfiltered state.
                prefsEditor.putInt("subwayPosition", 0);
                prefsEditor.putInt("subwayId", 0);
                prefsEditor.putString("subwayName", activity.getString(R.string.filter_by_subway));
                // Written synchronously with commit, so the new values are already stored when
                // refresh is called below.
                prefsEditor.commit();
                                                    	
                Button button_ = (Button) activity.findViewById(R.id.choose_city);
                if (button_ != null) {
                	button_.setText(city_name);
                	button_.setEnabled(true);
                }
                
                activity.refresh(ListViewActivity.PARAMS_GROUP_CITY, "");                                
        		
                // A single-choice dialog stays open after a selection, so it is closed explicitly
                // once the choice is applied.
                dialog.cancel();
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	public static void chooseDates(final ListViewActivity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.group);
		builder.setTitle(R.string.choose_date_dialog_title);
		
		// The order of this array matters: an item's position is used as the number of days after
		// today.
		final String[] dates = activity.getResources().getStringArray(R.array.dates);
		builder.setItems(dates, new DialogInterface.OnClickListener()  {
			
			public void onClick(DialogInterface dialog, int item) {
				date_selected_ = item;
								
				// the chosen item is the offset in days from today
				Calendar calendar = Calendar.getInstance(); 
				// Adding to DAY_OF_YEAR rolls over month and year ends, so item 2 always means two
				// days after the current date.
				calendar.add(Calendar.DAY_OF_YEAR, item);
				
				Button button_ = (Button) activity.findViewById(R.id.choose_date);
				
				if (button_ != null) {
					button_.setText(dates[item]);
				}																
				
				// The date goes to the server as two-digit day, two-digit month and four-digit
				// year with no separators.
				activity.refresh(ListViewActivity.PARAMS_GROUP_DATE, "date=" + DateFormat.format("ddMMyyyy", calendar.getTime()));
			}
		});
		
		AlertDialog alert = builder.create();
        alert.show();
	}
}

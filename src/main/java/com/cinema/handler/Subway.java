/*
 * Offers a dialog of subway stations for filtering a list, built when a JSON loader delivers the
 * station records. requestFinished restores the last choice from shared preferences, puts a "no
 * station" row at index 0, and shows the list through ListItemsAdapter. Clicking a row stores the
 * chosen position, id and name, relabels the filter button, calls refresh on the list activity
 * with a subway filter or with none, and closes the dialog. The static subwaySelected carries the
 * chosen row position between the adapter and later loads.
 */
package com.cinema.handler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cinema.ListViewActivity;
import com.cinema.TabbedActivity;
import com.cinema.helper.Alert;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ru.zenlaro.R;
import ru.privevik.pay.http.JSONLoader;

public class Subway implements JSONLoader.Handler {

	/**
	 * Row position in the dialog list, where 0 is the "no station" row; it is read from
	 * preferences on each load and set on each click.
	 */
	static int subwaySelected = 0;	
	/**
	 * A line's position in this list is the index of its icon in R.array.subway_icons, so the
	 * order must match that array.
	 */
	private static final List<String> subwayMoscowLines = Arrays.asList("Сокольническая",				 "Замоскворецкая", 					 "Арбатско-Покровская", 				 "Бутовская", 			"Филевская", "Кольцевая", "Калужско-Рижская", 				 "Таганско-Краснопресненская", 					 "Калининская", 				 "Серпуховско-Тимирязевская", 				 "Люблинско-Дмитровская", 				 "Каховская");
	private static String STUB = "stub";
	/**
	 * Looked up only when a line is not in the Moscow list; names at positions 6 and 7 take the
	 * icons at those indexes.
	 */
	private static final List<String> subwayPetersburgLines = Arrays.asList("Красная ветка (М1)", "Зеленая ветка (М3)", "Синяя ветка (М2)", STUB,   STUB,   STUB,   "Желтая ветка (М4)", "Фиолетовая ветка (М5)");

	private ListViewActivity activity_;
	
	public Subway(ListViewActivity activity) {
		this.activity_ = activity;
	}
	
	/**
	 * Draws station rows and handles their clicks; it keeps the dialog so that a click can close
	 * it.
	 */
	private class ListItemsAdapter extends ArrayAdapter<HashMap<String, String>> {
		private List<HashMap<String, String>> items_;
		private Context context;
		private AlertDialog alert;
		private boolean isShowIcon = false;
		
		public ListItemsAdapter(Context context, int textViewResourceId, List<HashMap<String, String>> items, AlertDialog alert) {
			super(context, textViewResourceId, items);
			items_ = items;
			this.context = context;
			this.alert = alert;
		}
		
		public boolean isShowIcon() {
			return isShowIcon;
		}

		public void setShowIcon(boolean showIcon) {
			this.isShowIcon = showIcon;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Preferences are fetched per row so that the click listener can write the chosen
			// station.
			final SharedPreferences settings  = context.getSharedPreferences(context.getResources().getString(R.string.app_preference), Context.MODE_PRIVATE);
			View row = convertView;
		    if (row == null) {
		        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        row = inflater.inflate(R.layout.subway_row, parent, false);
		    }
		    HashMap<String, String> map = items_.get(position);
			if (map != null) {
				TextView tvCaption = (TextView) row.findViewById(R.id.subway_station); 
				if (tvCaption != null) {
					String subwayName = map.get("name");
					
					tvCaption.setText(subwayName);
				}
					    
				ImageView iv = (ImageView) row.findViewById(R.id.image);
				if (iv != null && isShowIcon) {
					// The "no station" row at index 0 has no line, so its icon is hidden.
					if (position == 0)
						iv.setVisibility(View.GONE);
					else
						iv.setVisibility(View.VISIBLE);
				    int colorLine = subwayMoscowLines.indexOf(map.get("line")); 
					// When the line is in neither list, both lookups give -1 and the image is left
					// unchanged.
					if (colorLine == -1)
						colorLine = subwayPetersburgLines.indexOf(map.get("line"));
					if (colorLine >= 0) {
						TypedArray icons = context.getResources().obtainTypedArray(R.array.subway_icons);
						Drawable drawable = icons.getDrawable(colorLine);
						icons.recycle();
						// enlarge the icon of the currently selected station
						if (subwaySelected > 0 && subwaySelected == position) {
							BitmapDrawable bm = (BitmapDrawable)drawable;
							Bitmap bitmap = bm.getBitmap();
							// Scales by 1.5 in each direction, for example a 32x32 icon becomes
							// 48x48; the cast above requires the icon to be a bitmap drawable.
							bitmap = Bitmap.createScaledBitmap(bitmap, (int)(1.5 * bitmap.getWidth()), (int)(1.5 * bitmap.getHeight()), true);
							drawable = new BitmapDrawable(bitmap);					
						}
						iv.setImageDrawable(drawable);
					}
				}
			}
		     
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					subwaySelected = position;
					Button button = (Button) activity_.findViewById(R.id.filter_stations);
					if (position > 0) {
						HashMap<String, String> map = items_.get(position);
						if (button != null)
							button.setText(map.get("name"));
						SharedPreferences.Editor prefsEditor = settings.edit();
						prefsEditor.putInt("subwayPosition", position);
						// Parses the station id, so a row chosen here needs a numeric "id".
						prefsEditor.putInt("subwayId", Integer.parseInt(map.get("id")));
						prefsEditor.putString("subwayName", map.get("name"));
						prefsEditor.commit();
						// Example: a station with id "7" refreshes with "subwayFilter=7".
						activity_.refresh(ListViewActivity.PARAMS_GROUP_SUBWAY, "subwayFilter=" + map.get("id"));
					} else {
						// Choosing "no station" resets the stored position and id to 0 and the
						// label to the default, then refreshes with an empty filter.
						SharedPreferences.Editor prefsEditor = settings.edit();
						prefsEditor.putInt("subwayPosition", 0);
						prefsEditor.putInt("subwayId", 0);
						prefsEditor.putString("subwayName", activity_.getString(R.string.filter_by_subway));
						prefsEditor.commit();
						if (button != null)
							button.setText(activity_.getString(R.string.filter_by_subway));
						activity_.refresh(ListViewActivity.PARAMS_GROUP_SUBWAY, "");
					}
					alert.cancel();
				}
			});
			return row;
		}
	}	

	@Override
	public void requestFinished(List<HashMap<String, String>> output, String error) {
		Button buttonSubway = (Button) activity_.findViewById(R.id.filter_stations);
		// On error the button is enabled again so the user can retry; a null output returns
		// without re-enabling it.
		if (error != null && !error.equals("")) {
		   	Alert.showDialog(TabbedActivity.group, error);
		    if (buttonSubway != null) {
		    	buttonSubway.setEnabled(true);
		    	buttonSubway.setClickable(true);
		    }
		    return;
		}
        if (output == null)
        	return;

        SharedPreferences settings = activity_.getSharedPreferences(activity_.getResources().getString(R.string.app_preference), Context.MODE_PRIVATE);
        // Restores the selection before the rows are built, so getView can enlarge the saved
        // station's icon.
        subwaySelected = settings.getInt("subwayPosition", 0);

        Button button = (Button) activity_.findViewById(R.id.filter_stations);
        if (button != null)
            button.setText(settings.getString("subwayName", activity_.getString(R.string.filter_by_subway)));
        
		HashMap<String, String> stations = new HashMap<String, String>();
		stations.put("name", activity_.getString(R.string.choose_station_dialog_none));
		// Inserting at index 0 shifts every station down by one, which makes position 0 mean no
		// filter; the loader's own list is changed in place.
		output.add(0, stations);
		
		
		Context mContext = activity_.getApplicationContext();
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the dialog layout to layout_root and returns that
		// root, which is searched for the list below.
		View layout = inflater.inflate(R.layout.subway_dialog,	(ViewGroup) activity_.findViewById(R.id.layout_root));

		AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.group);
		builder.setTitle(R.string.choose_station_dialog_title);
		builder.setView(layout);
		AlertDialog alert = builder.create();
				
		ListView listview = (ListView) layout.findViewById(R.id.subway_list);
		
		ListItemsAdapter subwayAdapter = new ListItemsAdapter(activity_.getApplicationContext(), R.layout.subway_row, output, alert);
		// Icons appear only when TabbedActivity.isShowSubway reports true for these preferences.
		subwayAdapter.setShowIcon(TabbedActivity.isShowSubway(settings));
		listview.setAdapter(subwayAdapter);
		// Scrolls the list to the saved station.
		listview.setSelection(subwaySelected);
		
		alert.show();
		
	    if (buttonSubway != null) {
	    	buttonSubway.setEnabled(true);
	    	buttonSubway.setClickable(true);
	    }
	}

	@Override
	public void registrationRequired(String message) {
	}
}

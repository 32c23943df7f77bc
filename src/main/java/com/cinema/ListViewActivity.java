/*
 * Shows a paged list of records fetched as JSON from a service url given in the launching intent.
 * handleIntent fills url_, params_ and flags from the extras before the layout is set. loadItems
 * then builds the query from paging values and every non-empty params_ fragment and starts a
 * JSONLoader, whose Handler fills the adapter. The first response creates the adapter, footer and
 * listeners. After that, refresh calls, the search group and scrolling to the end reload or page
 * on.
 */
package com.cinema;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cinema.adapter.Factory;
import com.cinema.adapter.HashMapAdapter;
import com.cinema.helper.Alert;
import com.cinema.listview.header.Inflator;
import com.utils.Debuggable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.JSONLoader;

public class ListViewActivity extends Activity implements SearchActivityIface {
	/**
	 * Keys into params_; each group holds at most one query fragment, so a new value for a group
	 * replaces the old one.
	 */
	protected static final int PARAMS_GROUP_INIT = 0;
	public static final int PARAMS_GROUP_SEARCH = 1;
	public static final int PARAMS_GROUP_CITY = 2;
	public static final int PARAMS_GROUP_SUBWAY = 10;
	public static final int PARAMS_GROUP_ONLINE = 16;
	public static final int PARAMS_GROUP_FILTER_SCHEDULE = 24;
	public static final int PARAMS_GROUP_SORT = 30;
	public static final int PARAMS_GROUP_DATE = 40;
	
	private int type_;
	private String url_;
	private String details_url_;
	private HashMap<Integer, String>params_=new HashMap<Integer, String>();
	private String title_;
	private int layout_id_;
	private ListView items_;
	private ApplicationContext applicationContext;
	private LinearLayout footer_layout_;
	
	private String filter_field_name_="";
	private String filter_field_value_="";
	
	private HashMapAdapter adapter_;
	
	/**
	 * True until the first response, which creates adapter_, items_ and footer_layout_; those stay
	 * null until then.
	 */
	private boolean init_=true;
	private boolean step_loading_=true;
	private boolean reset_loaded_=true;
	/**
	 * loaded_ is the rangeStart of the next page and counts rows received since the last reset;
	 * step_ is the page size sent as limit.
	 */
	private int loaded_=0;
	private int step_=10;
	
	/**
	 * Set by refresh with PARAMS_GROUP_FILTER_SCHEDULE and passed to the adapter on each response.
	 */
	private boolean filter_schedules_=true;
	
	/**
	 * Only one request is kept; starting another cancels the pending one.
	 */
	private JSONLoader request_=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		applicationContext = (ApplicationContext) getApplication();
		
		layout_id_=0;
		
		// Must run before setContentView, since it sets layout_id_ from the extras.
		handleIntent(getIntent());     
		if (layout_id_!=0) {
			setContentView(layout_id_);
		} else {
			setContentView(R.layout.listview);
		}
				
		Inflator.inflate(type_, this);
		
		View current = this.findViewById(R.id.linearLayout1);
		if (current!=null) {
			current.requestFocus();
		}
		
		TextView textview=(TextView)findViewById(R.id.title);
		if(textview!=null)
			textview.setText(title_);
		// The list stays hidden until the first response arrives.
		showProgress(true);
		loadItems(false);
	}         
	
	private void handleIntent(Intent intent) {
		Bundle extras=intent.getExtras();
		if (extras!=null) {
			type_=extras.getInt("com.cinema.type");
			url_=extras.getString("com.cinema.url");
			details_url_=extras.getString("com.cinema.details_url");
			
			String params;
			
			params=extras.getString("com.cinema.params");
			if (params!=null) params_.put(PARAMS_GROUP_INIT, params);
			
			params=extras.getString("com.cinema.params_1");
			if (params!=null) params_.put(PARAMS_GROUP_SORT, params);
			
			params=extras.getString("com.cinema.params_online");
			if (params!=null) params_.put(PARAMS_GROUP_ONLINE, params);
			
			step_loading_=extras.getBoolean("com.cinema.step_loading",true);
			
			// A missing int extra reads as 0, which makes onCreate fall back to R.layout.listview.
			layout_id_=extras.getInt("com.cinema.layout_id");
			title_=extras.getString("com.cinema.title");
			
			String searchQuery = extras.getString("com.cinema.search");
			if (searchQuery!=null && searchQuery.trim().length() > 0) {
				try {
					// refresh stores the encoded query in the search group and starts a load. The
					// load onCreate starts right after cancels that one but still carries the
					// fragment. Example: "a b" becomes "search=a+b".
					refresh(ListViewActivity.PARAMS_GROUP_SEARCH, "search="+URLEncoder.encode(searchQuery, "utf-8"));
				} catch (UnsupportedEncodingException e) {	
					if (Debuggable.is())
						Log.v("ListViewActivity", "Search failed");
				}
			}
		}
	}
	
	/**
	 * An empty params string removes the group. For the filter-schedule group only emptiness
	 * counts: any non-empty string turns filtering on. Either way the list reloads from offset 0.
	 * params must not be null.
	 */
	public void refresh(int group, String params) {
		if (group==PARAMS_GROUP_FILTER_SCHEDULE) {	
			filter_schedules_=!params.equals("");
		} else {
			if (params.equals("")) {
				params_.remove(group);
			} else {
				params_.put(group, params);
			}
		}
		loadItems(true);
	}
	
	/**
	 * The field filter is applied on the device in Handler to each response and is not sent to the
	 * server; an empty name or value turns it off.
	 */
	public void refresh(String filter_field_name, String filter_field_value) {
		if (Debuggable.is())
			Log.v("cinema", "ListViewActivity::refresh(): "+filter_field_name+" "+filter_field_value);
		
		filter_field_name_=filter_field_name;
		filter_field_value_=filter_field_value;
		loadItems(true);
	}
	
	public void showMapMarkers() {
		// Needs the adapter from the first response; with no map points nothing opens.
		ArrayList<MapMarker> markers=adapter_.getMapPoints();
		if (markers!=null && markers.size()>0) {
			Intent intent = new Intent(this, MapActivity.class);
			intent.putExtra("com.cinema.markers", markers);
			intent.putExtra("com.cinema.first_marker_center", true);
			TabbedActivity.group.startActivity("Map", "", intent, 0);
		}	
	}
	
	private AdapterView.OnItemClickListener listviewItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {	
			ListView listview=(ListView)findViewById(R.id.listViewData);
			ListAdapter adapter=listview.getAdapter();	
			
			// The footer was added with null data, so tapping it gives null here and opens
			// nothing.
			HashMap<?, ?> map=(HashMap<?, ?>)adapter.getItem(position);
			if (map!=null) {
				if (Debuggable.is()) Log.v("cinema", "ListViewActivity::itemClickListener(): type: "+type_+", id: "+map.get("id")+", details_url: "+details_url_+", url: "+url_);
				Intent intent = new Intent(ListViewActivity.this, DetailsActivity.class);
				intent.putExtra("com.cinema.type", type_);
				if (map.get("id")!=null ) intent.putExtra("com.cinema.id", map.get("id").toString() );
				// details_url_ is used when the intent gave one; otherwise details load from the
				// list url.
				if (details_url_!=null) {
					intent.putExtra("com.cinema.url", details_url_);
				} else {
					intent.putExtra("com.cinema.url", url_);
				}
				TabbedActivity.group.startActivity("Details", title_, intent, type_);
			}
        }
    };
    
    // Loads the next page when the list is scrolled to its end
    private AbsListView.OnScrollListener listviewScrollListener=new AbsListView.OnScrollListener() {
        // onScroll can fire many times while the end is visible. Each call cancels the pending
        // request and starts one at the same offset, because loaded_ only grows in the handler.
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (step_loading_) {
            	if (visibleItemCount!=totalItemCount) {
	            	// The footer counts as a row: 10 rows plus the footer give totalItemCount 11,
	            	// so first 6 plus 5 visible reaches the end and loads the next page.
	            	if (firstVisibleItem+visibleItemCount==totalItemCount) {
	            		loadItems(false);
	            	}
            	}
            }
        }

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
    };
    
	/**
	 * Only positive city and subway ids from preferences are written into params_; one reset to 0
	 * is taken out.
	 */
	public String getRequestParams() {
		String url="";
		// The values are stored into params_ as well as read, so they persist for later queries.
		SharedPreferences settings = this.getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE);
	    int city=settings.getInt("city", 0);
	    if (city>0) {
	    	params_.put(PARAMS_GROUP_CITY, "city="+city);
	    } else {
	    	// A choice reset to none no longer filters.
	    	params_.remove(PARAMS_GROUP_CITY);
	    }
	    int subway=settings.getInt("subwayId", 0);
	    if (subway>0) {
	    	params_.put(PARAMS_GROUP_SUBWAY, "subwayFilter="+subway);
	    } else {
	    	params_.remove(PARAMS_GROUP_SUBWAY);
	    }
		// HashMap iteration order decides the order of fragments, e.g. city=2 and search=x may
		// give "city=2&search=x" or the reverse; null or empty fragments are skipped.
		for(String param:params_.values()) {
			if (param==null) continue;
			if (param.equals("")) continue;
			url+=param+"&";
		}
		if (url.endsWith("&")) {
			url=url.substring(0, url.length()-1);
		}
		return url;
	}
	
	/**
	 * true starts over at offset 0 and clears the shown rows; false asks for the next page from
	 * loaded_.
	 */
	private void loadItems(boolean reset_loaded) {
		reset_loaded_=reset_loaded;
		if (reset_loaded) {
			loaded_=0;
			if (adapter_!=null) adapter_.clear();
			if (items_!=null) showProgress(true);
			LinearLayout layout=(LinearLayout)findViewById(R.id.progress_layout);
			if (layout!=null) layout.setVisibility(View.VISIBLE);
		}
		
		if (request_!=null) request_.cancel(true);
		// Handler here is the inner class below, whose callback fills the list.
		request_  = new JSONLoader(getResources().getString(R.string.cinema_service_url), getResources().getString(R.string.cinema_cookie_domain), new Handler(), (ApplicationContext)getApplication(), getResources().getString(R.string.cinema_auth_header_data));
		
		if (reset_loaded) loaded_=0;
		String url;
		if (step_loading_) {
			// Example: url_ "movies", loaded_ 10 and step_ 10 give
			// "movies?rangeStart=10&limit=10&", then the params. With no params the url ends in
			// "&" or "?".
			url=String.format("%s?rangeStart=%d&limit=%d&", url_, loaded_, step_);
		} else {
			url=url_+"?";
		}	
		url+=getRequestParams();
		
    	request_.execute(url);	
    }
	
	/**
	 * Also always hides the nothing-found text; the response handler shows it again when the list
	 * is empty.
	 */
	private void showProgress(boolean show) {
		ListView data=(ListView)findViewById(R.id.listViewData);
		if (data!=null) data.setVisibility(show?View.GONE:View.VISIBLE);
		
		TextView textview=(TextView)findViewById(R.id.nothing_found);
		if (textview!=null) textview.setVisibility(View.GONE);
	}

	private class Handler implements JSONLoader.Handler {
		@Override
		public void requestFinished(List<HashMap<String, String>> output, String error) {
			// The list's adapter, footer and listeners are set up once, on the first response,
			// because the views only exist after setContentView.
			if (init_) {				
				items_=(ListView)findViewById(R.id.listViewData);
				if (items_!=null) {
					footer_layout_=(LinearLayout)getLayoutInflater().inflate(R.layout.listview_progress_footer, items_, false);
					items_.addFooterView(footer_layout_, null, true);
					
					adapter_ = Factory.get(type_, ListViewActivity.this, applicationContext);
					items_.setAdapter(adapter_);
					items_.setOnItemClickListener(listviewItemClickListener);	
					items_.setOnScrollListener(listviewScrollListener);
				}
				init_=false;
			}
			
			showProgress(false);
			if (step_loading_) {
				// A page of exactly step_ rows suggests more may follow, so the footer is shown; a
				// height of 1 collapses it otherwise.
				if (output.size()<step_ || output.size()>step_) {
					footer_layout_.getLayoutParams().height=1;
					footer_layout_.setVisibility(View.GONE);
				} else {
					footer_layout_.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
					footer_layout_.setVisibility(View.VISIBLE);
				}
			} else {
				footer_layout_.getLayoutParams().height=1;
				footer_layout_.setVisibility(View.GONE);
			}
			
			// loaded_ of 0 means a first load or reset, so older rows are dropped before adding.
			if (loaded_==0)
				adapter_.clear();
			// Counted before filtering, so the next rangeStart matches the server's offset even
			// when rows are filtered out.
			loaded_+=output.size();
			
			adapter_.setFilter(filter_schedules_);
			for (HashMap<String, String> item : output) {
				boolean add=true;
				if (!filter_field_name_.equals("") && !filter_field_value_.equals("")) {
					add=false;
					if (item.get(filter_field_name_)!=null) {
						try {
						// The field may hold a JSON array: any element equal to the value,
						// ignoring case, keeps the row. Example: ["Drama","Comedy"] with value
						// "comedy" matches. If parsing throws, the whole string is compared
						// instead. Rows without the field are dropped.
						JSONArray jsonData = new JSONArray(item.get(filter_field_name_));
						int ie=jsonData.length();
						for (int i=0;i<ie;i++) {
							if (jsonData.get(i).toString().equalsIgnoreCase(filter_field_value_)) {
								add=true;
								break;
							}
						}
						} catch (Exception ex) {
							if (item.get(filter_field_name_).equalsIgnoreCase(filter_field_value_)) {
								add=true;
							}
						}
					} 
				}
				
				if (add) adapter_.add(item);
			}
			
			// This overrides the per-page choice above: the footer shows only while the adapter
			// holds exactly step_ rows, so after a second full page of 20 rows it is hidden.
			if (adapter_.getCount()<step_ || adapter_.getCount()>step_) {
				footer_layout_.getLayoutParams().height=1;
				footer_layout_.setVisibility(View.GONE);
			} else {
				footer_layout_.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
				footer_layout_.setVisibility(View.VISIBLE);
			}
			

			TextView textview=(TextView)findViewById(R.id.nothing_found	);
			if (textview!=null) textview.setVisibility(adapter_.getCount()==0?View.VISIBLE:View.GONE);
			
			LinearLayout layout=(LinearLayout)findViewById(R.id.progress_layout);
			if (layout!=null) layout.setVisibility(View.GONE);
			
			// The rows received are still shown before the error dialog opens.
			if (error!=null && !error.equals("")) {
				Alert.showDialog(TabbedActivity.group, error, false);
			}
			
			// After a reset the list jumps back to its first row.
			if (reset_loaded_)
				items_.setSelectionAfterHeaderView();
		}

		@Override
		public void registrationRequired(String errorJSON) {   }
	}

	@Override
	public void onBackPressed() {
		TabbedActivity.group.onBackPressed();
	}

	@Override
	public void search(String search) {
		Intent intent = getIntent();
		// The launching intent is reused, so the search screen inherits type, url and params, plus
		// the query and the default layout.
		intent.putExtra("com.cinema.search", search);
		intent.putExtra("com.cinema.layout_id", R.layout.listview);
		
		TabbedActivity.group.startActivity("Search", "Поиск", intent, Types.SEARCH);
	}

	@Override
	public boolean searchable() {
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		return TabbedActivity.group.onSearchRequested();
	}
}

/*
 * Hosts the app's tab screens inside one window. Each start method builds an intent for a child
 * screen and passes it to startActivity(id, title, intent, activity_id), which runs it through the
 * LocalActivityManager, shows its decor view in the child placeholder, and pushes the view, title
 * and id onto parallel history lists that onBackPressed pops. onNewIntent dispatches search
 * queries and child_activity extras sent by other screens, and a URI with the transaction host
 * opens reservation details. The static fields are shared with other classes: the last known
 * location, kept current while resumed through the LocationListener callbacks, and the city list
 * that CitiesArray loads asynchronously and isShowSubway reads.
 */
package com.cinema;

import android.app.ActivityGroup;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cinema.helper.Alert;
import com.utils.Debuggable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.JSONLoader;

public class TabbedActivity extends ActivityGroup implements LocationListener
{
  /**
   * URI host that marks a transaction link; the first path segment of such a link carries the
   * transaction id.
   */
  private static final String TRANSACTION_TOKEN = "transaction";
    
  /**
   * Set in onCreate to the newest instance; CitiesArray uses it as the parent of its error dialog.
   */
  public static TabbedActivity group;

  /**
   * Stay null until a location fix arrives; startCinemaActivity adds them to the request only when
   * both are set.
   */
  public static Double latitude = null, longitude = null;
  
  /**
   * Parallel lists filled by CitiesArray: the name at an index belongs to the id at the same
   * index.
   */
  public static List<Integer> cities_ids_ = new ArrayList<Integer>();
  public static List<String> cities_names_ = new ArrayList<String>();
  
  public static String MOSCOW_CITY = "Москва";
  public static String ST_PETERSBURG_CITY = "Санкт-Петербург";
  
  /**
   * The Types value of the screen on show; onBackPressed finishes the group only from the movies
   * screen.
   */
  private int current_activity_ = 0;
  /**
   * Stack of embedded screens' views and titles, with the one on show last.
   */
  private ArrayList<Pair<View, String>> history_;
  // The activity id of each history_ entry, so that back knows which screen it returns to.
  private ArrayList<Integer> history_ids_;
  /**
   * Kept only when a search intent reached a screen that handles search; any other new intent
   * resets it to null before a tab is started.
   */
  private String searchQuery;
  
  private LocationManager lm_;

  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {      
    super.onCreate(savedInstanceState);
    
    // Loads the frame whose child_placeholder and title views the overrides below fill.
    super.setContentView(R.layout.tabbed_layout);
    
    history_ = new ArrayList<Pair<View, String>>();
    history_ids_ = new ArrayList<Integer>();
    
    group = this;
    
    lm_ = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    
    // Starts the cities request asynchronously; CitiesArray receives the result later, so the city
    // lists can be empty until then.
    JSONLoader request = new JSONLoader(getResources().getString(R.string.cinema_service_url),
    		getResources().getString(R.string.cinema_cookie_domain),
    		new TabbedActivity.CitiesArray(), 
    		(ApplicationContext)this.getApplication(),
    		getResources().getString(R.string.cinema_auth_header_data));

    request.execute(new String[]{"cities"});
    
    Intent intent = getIntent();
    Uri data = intent.getData();
    
    if(data != null && TRANSACTION_TOKEN.equals(data.getHost()))
    {
      goToTransactionDetails(data);
      // Consumed here, so that onStart does not open the details a second time.
      intent.setData(null);
    }
    else
      startMoviesActivity();

	// Starts CheckDataBaseService on each creation of the group.
	Intent intentBaseService = new Intent(this, CheckDataBaseService.class);
	this.startService(intentBaseService);
	
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    
    // The last GPS fix is preferred, with the network fix as the fallback; with neither, the
    // previous static values stay.
    Location location = lm_.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if(location == null) location = lm_.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    if(location != null)
    {
      latitude = new Double(location.getLatitude());
      longitude = new Double(location.getLongitude());
    }       
    
    Intent intent = getIntent();
    Uri data = intent.getData();
    
    // onCreate consumes a launching URI, so this opens the details only for a URI that is still on
    // the intent.
    if(data != null && TRANSACTION_TOKEN.equals(data.getHost()))
    {
      goToTransactionDetails(data);
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    
    // Both providers report at most every 60 seconds or 50 metres, and only between onResume and
    // onPause.
    lm_.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 50.0f, this);
    lm_.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 50.0f, this);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    
    lm_.removeUpdates(this);
  }

  @Override
  public void onLocationChanged(Location location) 
  {
    if(location != null)
    {
      latitude = new Double(location.getLatitude());
      longitude = new Double(location.getLongitude());
    }      
  }
  
  @Override
  public void setContentView(View view)
  {
    // Replaces whatever child was shown with this view, filling the placeholder, while the outer
    // frame and title stay.
    LinearLayout child_placeholder = (LinearLayout)findViewById(R.id.child_placeholder);    
    if(child_placeholder != null)
    {
      child_placeholder.removeAllViews();
      child_placeholder.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
  }
  
  @Override
  public void onConfigurationChanged (Configuration newConfig) 
  {
    super.onConfigurationChanged(newConfig);
  }
  
  @Override
  public void onNewIntent(Intent intent)
  {
    SearchActivityIface activity; 
    // A search goes straight to the screen on show when it handles search, and the method returns
    // without changing tabs.
    if(Intent.ACTION_SEARCH.equals(intent.getAction()))
    {
      searchQuery = intent.getStringExtra(SearchManager.QUERY);
      if(getLocalActivityManager().getCurrentActivity() instanceof SearchActivityIface)
      {
        activity = (SearchActivityIface)getLocalActivityManager().getCurrentActivity();
        activity.search(searchQuery);
        
        return;
      }
    }    
    
    searchQuery = null;
    
    int child_activity = 0;
    
    Bundle extras = intent.getExtras();
    // Without extras, or with an unknown value, child_activity stays 0 or unmatched and no tab is
    // started.
    if(extras != null) child_activity = extras.getInt("child_activity");

    switch (child_activity)
    {
      case Types.CINEMAS:
        startCinemaActivity();
        break;
      case Types.HELP:
        startSettingsActivity();
        break;
      case Types.MOVIES:
        startMoviesActivity();
        break;
      case Types.PROFILE:
    	startProfileActivity();
    	break;
      case Types.HISTORY:
        startHistoryActivity();
    	break;  
      case Types.PEOPLE:
        startPeopleActivity();
        break;
      
      default:
        break;
    }
    
    Uri data = intent.getData();
    
    // A transaction URI on the intent is handled after the tab switch, so its details open over
    // the chosen tab.
    if(data != null && TRANSACTION_TOKEN.equals(data.getHost()))
    {
      goToTransactionDetails(data);
    }
  }

  @Override
  public boolean onSearchRequested()
  {
    // Opens the system search UI only when the screen on show handles search and reports itself
    // searchable; returning false leaves the request unhandled.
    if(getLocalActivityManager().getCurrentActivity() instanceof SearchActivityIface)
    {
      SearchActivityIface searchIface = (SearchActivityIface)getLocalActivityManager().getCurrentActivity();

      if(searchIface.searchable())
      {
        startSearch(null, false, null, false);
        return true;
      }
    } 
    
    return false;
  }
  
  @Override
  public void onBackPressed()
  {    
    // With two or more entries, drops the top and shows the one below, restoring its id, view and
    // title; with [Movies, Cinemas], back shows Movies, and a second back finishes.
    if(history_.size() > 1)
    {
      history_.remove(history_.size()-1);
      history_ids_.remove(history_ids_.size()-1);
      current_activity_ = history_ids_.get(history_ids_.size()-1);
      
      setContentView(history_.get(history_.size()-1).first);
      setTitle(history_.get(history_.size()-1).second);
    }
    else if(current_activity_ == Types.MOVIES) finish();
    else
    {
      // Any screen other than movies at the bottom of the stack is replaced by movies, which
      // pushes a new entry.
      startMoviesActivity();
    }      
  }
  
  private void startHistoryActivity()
  {
	Intent intent = new Intent(this, ReservationHistoryActivity.class);
    intent.putExtra("com.cinema.type", Types.HISTORY);    
    intent.putExtra("com.cinema.layout_id", R.layout.history);
    
    // History and profile share a title but use separate ids, so each keeps its own embedded
    // activity.
    startActivity("History", "Профиль", intent, Types.HISTORY);
  }
  
  private void startProfileActivity()
  {
	Intent intent = new Intent(this, UserProfileActivity.class);
  	intent.putExtra("com.cinema.type", Types.PROFILE);
  	intent.putExtra("com.cinema.layout_id", R.layout.user_profile);
  
  	startActivity("Profile", "Профиль", intent, Types.PROFILE);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    // Search opens the search UI; any other id goes through onNewIntent as a child_activity extra,
    // the same path other screens use, and since the intent has no action, the search query is
    // cleared.
    if(Types.SEARCH == item.getItemId())
    {
        onSearchRequested();
    }    
    else
    {
        Intent intent = new Intent();
        intent.putExtra("child_activity", item.getItemId());
        onNewIntent(intent);
    }
    
    return true;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
    menu.add(Menu.NONE, Types.MOVIES, Types.MOVIES, getResources().getString(R.string.title_movies)).setIcon(R.drawable.menu_selected_movies);
    menu.add(Menu.NONE, Types.CINEMAS, Types.CINEMAS, getResources().getString(R.string.title_cinemas)).setIcon(R.drawable.menu_selected_cinema);
    menu.add(Menu.NONE, Types.PROFILE, Types.PROFILE, getResources().getString(R.string.title_profile)).setIcon(R.drawable.menu_selected_tickets);
    menu.add(Menu.NONE, Types.SEARCH, Types.SEARCH, getResources().getString(R.string.title_search)).setIcon(R.drawable.menu_selected_search);
    menu.add(Menu.NONE, Types.HELP, Types.HELP, getResources().getString(R.string.title_help)).setIcon(R.drawable.menu_selected_help);
    
    return super.onCreateOptionsMenu(menu);
  }
  
  private void startPeopleActivity()
  {
  }
  
  private void startCinemaActivity()
  {
    Intent intent = new Intent(this, ListViewActivity.class);
    intent.putExtra("com.cinema.type", Types.CINEMAS);
    intent.putExtra("com.cinema.url", "cinemas");
    intent.putExtra("com.cinema.title", getString(R.string.title_cinemas));
    
    if(searchQuery != null) intent.putExtra("com.cinema.search", searchQuery);

    SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE);
    
    // With a fix, the service sorts by distance from it, e.g.
    // "sort=distance&latitude=1.5&longitude=2.5"; without one, only the sort key is sent.
    if(latitude != null && longitude != null) intent.putExtra("com.cinema.params_1", "sort=distance&latitude=" + latitude + "&longitude=" + longitude);
    else intent.putExtra("com.cinema.params_1", "sort=distance");
    
    intent.putExtra("com.cinema.params_online", "isSale=1");
    
    startActivity("Cinema", "Кинотеатры", intent, Types.CINEMAS);
  }
  
  private void startMoviesActivity()
  {
    Intent intent = new Intent(this, ListViewActivity.class);
    intent.putExtra("com.cinema.type", Types.MOVIES);
    intent.putExtra("com.cinema.url", "movies");
    if(searchQuery != null) intent.putExtra("com.cinema.search", searchQuery);
    intent.putExtra("com.cinema.title", getString(R.string.title_movies));
    intent.putExtra("com.cinema.params_1", "sort=showcount");

    startActivity("Movies", "Фильмы", intent, Types.MOVIES);    
  }
  
  
  private void startSettingsActivity()
  {
    Intent intent = new Intent(this, SettingsActivity.class);
    intent.putExtra("com.cinema.type", Types.HELP);

    startActivity("Setings", getResources().getString(R.string.title_help),  intent, Types.HELP);
  }

  @Override
  public void setTitle(CharSequence title)
  {
    TextView title_view = (TextView)findViewById(R.id.title);
    if(title_view != null) title_view.setText(title);
  }
  
  public void startActivity(String id, String title, Intent intent, int activity_id)
  {
    // Set before the start, so a failed start changes the id while history stays as it was.
    current_activity_ = activity_id;
    
    try
    {
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      
      // The id string keys the embedded activity. Starting another activity under an id that is
      // in use destroys the one there, so different screens use different ids.
      Window window = getLocalActivityManager().startActivity(id, intent);
      View view = window.getDecorView();
      
      // Every call pushes a new entry, even for a screen already in the stack, so the stack grows
      // with each tab switch.
      history_.add(new Pair<View, String>(view, title));
      history_ids_.add(activity_id);
      
      setTitle(title);
      setContentView(view); 
    }
    catch(Exception e)
    {
      // A failed start is only logged, and only when Debuggable.is() returns true.
      if(Debuggable.is())
      {
        android.util.Log.v("cinema", "TabbedActivity::startActivity(): " + e.toString());
      }      
    }    
  }

  
  @Override
  public void onProviderDisabled(String provider) 
  {
  }

  @Override
  public void onProviderEnabled(String provider) 
  {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) 
  {
  }
  
  /**
   * Reads the transaction id from the first path segment, starts CinemaCardService with it and the
   * payments service settings from resources, then opens ReservationDetailsActivity outside the
   * tab group. A URI without path segments does nothing.
   */
  private void goToTransactionDetails(Uri data)
  {
    List<String> params = data.getPathSegments();

    if(params.size() >= 1)
    {
      try
      {
        int transactionId = Integer.parseInt(params.get(0));
        
        Intent intentCardService = new Intent(this, CinemaCardService.class);
        intentCardService.putExtra("transactionId", transactionId);
        intentCardService.putExtra("serviceUrl", getResources().getString(R.string.payments_service_url));
        intentCardService.putExtra("cookieDomain", getResources().getString(R.string.payments_cookie_domain));
        intentCardService.putExtra("authHeaderData", getResources().getString(R.string.payments_auth_header_data));
        startService(intentCardService);
        
        if(Debuggable.is())
        {
          android.util.Log.v("cinema", "Starting from URI " + transactionId);
        }        
        
        Intent new_intent = new Intent(this, ReservationDetailsActivity.class);
        new_intent.putExtra("transactionId", transactionId);
        startActivity(new_intent);
      }
      catch(Exception e)
      {
        if(Debuggable.is())
        {
          android.util.Log.v("TabbedActivity:goToTransactionDetails", 
              "Cannot start Cinema service or ReservationDetailsActivity", e);
        }
      }
    }
  }	

  /**
   * Receives the cities response on behalf of the static lists.
   */
  public class CitiesArray implements JSONLoader.Handler
  {    
    @Override
    public void registrationRequired(String error) {}

    @Override
    public void requestFinished(List<HashMap<String, String>> output, String error) 
    {
      // A non-empty error shows a dialog and keeps the old lists; otherwise the lists are cleared
      // and refilled in response order, with ids parsed as integers.
      if(error != null && !error.equals(""))
      {
    	  Alert.showDialog(group, error);
      }
      else
      if(output != null)
      {      
        cities_ids_.clear();
        cities_names_.clear();
        
        for(HashMap<String, String> city : output)
        {
          cities_ids_.add(Integer.parseInt(city.get("id")));
          cities_names_.add(city.get("name"));
        }          
      }
    }
  }
  
  /**
   * True only when the saved city id, 0 if unset, is in the loaded list and the name at the same
   * index equals one of the two city constants; with ids [7, 9], city 9 checks names.get(1), and
   * before the cities load the result is false.
   */
  public static boolean isShowSubway(SharedPreferences settings)
  {
	  boolean isShowSubway = false;
      int city = settings.getInt("city", 0);            
      if(TabbedActivity.cities_ids_.contains(city) &&
    	 (TabbedActivity.MOSCOW_CITY.equals(TabbedActivity.cities_names_.get(TabbedActivity.cities_ids_.indexOf(city))) ||
    	  TabbedActivity.ST_PETERSBURG_CITY.equals(TabbedActivity.cities_names_.get(TabbedActivity.cities_ids_.indexOf(city)))))
      {
    	  isShowSubway = true;
      }
      return isShowSubway;
  }
}

/*
 * Shows a loading layout, then fills the screen through a handler that Factory picks from the type
 * extra. Without a data map in the extras, it loads JSON for url/id with JSONLoader. With a data
 * map, it hands that map straight to the handler as a one-item list. Back presses go to
 * TabbedActivity.group. Search calls are forwarded to the current embedded activity only if it
 * reports itself searchable.
 */
package com.cinema;

import android.app.ActivityGroup;
import android.os.Bundle;

import com.cinema.handler.Factory;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.JSONLoader;

public class DetailsActivity extends ActivityGroup implements SearchActivityIface {

    private int    type_;
    private String url_;
    private String id_;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.loading);

        HashMap<String, String> data = null;
        final Bundle extras = getIntent().getExtras();
        if (extras != null) 
        {
            type_ = extras.getInt("com.cinema.type");
            url_  = extras.getString("com.cinema.url");
            id_   = extras.getString("com.cinema.id");
            // Unchecked cast: the extra must be a HashMap of strings or absent; any other type
            // throws ClassCastException.
            data  = (HashMap<String, String>)extras.get("com.cinema.data");
            
        }
        
        // This path is also taken when there are no extras at all. Then type_ is 0 and url_ and
        // id_ are null, and the request path is formatted as "null/null".
        if (data == null)
        {
            final JSONLoader request = new JSONLoader(getResources().getString(R.string.cinema_service_url),
            										  getResources().getString(R.string.cinema_cookie_domain),
            										  Factory.get(type_, this), 
            										  (ApplicationContext)getApplication(),
            										  getResources().getString(R.string.cinema_auth_header_data));
            // For example, url_ "films" and id_ "12" give the path "films/12".
            request.execute(new String[] { String.format("%s/%s", url_, id_) });
        }
        else
        {
            final JSONLoader.Handler handler =  Factory.get(type_, this);
            List<HashMap<String, String>> list = new Vector<HashMap<String, String>>(); 
            list.add(data);
            // Delivers the supplied map synchronously, as a one-row response, so no network
            // request is made.
            handler.requestFinished(list, "");
        }


    };

    public void onBackPressed() {
        // Navigation is left to the shared tab group instead of finishing this activity.
        TabbedActivity.group.onBackPressed();
    }

    public void search(final String search) {
        SearchActivityIface searchIface;
        
        // Does nothing when the current child activity does not implement SearchActivityIface or
        // reports itself not searchable.
        if (getLocalActivityManager().getCurrentActivity() instanceof SearchActivityIface) {
        	searchIface = (SearchActivityIface) getLocalActivityManager().getCurrentActivity();
        	if (searchIface.searchable()) {
        		searchIface.search(search);
            }
        } 
	}

    /**
     * Returns false when there is no current child, or when it does not implement the interface.
     */
    public boolean searchable() {
    	boolean searchable = false;
    	
    	if (getLocalActivityManager().getCurrentActivity() instanceof SearchActivityIface) {
    		SearchActivityIface searchIface = (SearchActivityIface) getLocalActivityManager().getCurrentActivity();
    		searchable = searchIface.searchable();
    	}
    	return searchable;
    }
}

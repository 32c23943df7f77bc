/*
 * Shows cinemas and the user's last known position as markers on a map. onCreate either draws
 * markers passed in the intent or fetches them from the intent's url with JSONLoader. Its Handler
 * turns each JSON row into a MapMarker and calls show. show replaces the loading layout with the
 * map, adds one overlay for the cinema markers and one for the user's position, then centres and
 * zooms. The options menu reopens TabbedActivity on a chosen section.
 */
package com.cinema;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.cinema.helper.Alert;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.JSONLoader;

public class MapActivity  extends com.google.android.maps.MapActivity {
	private MapView map_view_;
	private MapController map_controller_;
	/**
	 * When true, show centres on the first marker instead of on the user.
	 */
	private boolean first_marker_center_=false;
	private ArrayList<OverlayItem> markers_=new ArrayList<OverlayItem>(); 
	
	/**
	 * Shows a loading layout until markers are drawn.
	 */
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.loading);
	    
	    ArrayList<MapMarker> markers=null;
	    
	    String url="";
	    
	    Bundle extras=getIntent().getExtras();
	    if (extras!=null) {
	    	markers=(ArrayList<MapMarker>)extras.get("com.cinema.markers");
	    	first_marker_center_=extras.getBoolean("com.cinema.first_marker_center");
	    	url=extras.getString("com.cinema.url");
	    }
	    
	    // Markers passed in the intent skip the network request.
	    if (markers!=null) {
	    	show(markers);
	    } else {
	    	JSONLoader request=new JSONLoader(getResources().getString(R.string.cinema_service_url), getResources().getString(R.string.cinema_cookie_domain), new Handler(), (ApplicationContext)getApplication(), getResources().getString(R.string.cinema_auth_header_data));
	    	request.execute(url);
	    }
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	 
	protected void show(ArrayList<MapMarker> markers) {
		setContentView(R.layout.map_cinema);
		
		map_view_=(MapView) findViewById(R.id.map_view);	    
        map_view_.setBuiltInZoomControls(true);	
		
        List<Overlay> mapOverlays=map_view_.getOverlays();
        
        if (markers!=null) {
        	// The legend text names the cinema only when exactly one marker is shown.
        	if (markers.size()==1) {
        		TextView text=(TextView)findViewById(R.id.legend_cinema);
        		if (text!=null) text.setText(markers.get(0).title);
        	}
            Drawable drawable=this.getResources().getDrawable(R.drawable.marker);
        	MapMarkersOverlay mapMarkersOverlay=new MapMarkersOverlay(drawable, MapActivity.this);
        	for(MapMarker marker:markers) {
        		mapMarkersOverlay.addOverlay(marker);
        	}
        	mapOverlays.add(mapMarkersOverlay);
        } 
        
        // The user's marker is drawn only when TabbedActivity holds both coordinates.
        if (TabbedActivity.latitude!=null && TabbedActivity.longitude!=null) {
        	Drawable drawable=this.getResources().getDrawable(R.drawable.marker_user);
        	MapMarkersOverlay mapMarkersOverlay=new MapMarkersOverlay(drawable, MapActivity.this);
        	MapMarker marker=new MapMarker();
        	marker.longitude=TabbedActivity.longitude;
        	marker.latitude=TabbedActivity.latitude;
        	mapMarkersOverlay.addOverlay(marker);
        	mapOverlays.add(mapMarkersOverlay);
        }
        
        map_controller_ = map_view_.getController();
        
        // Centring goes to the first marker if asked for, else to the user. A coordinate of
        // exactly 0 counts as unset and leaves the map uncentred.
        double latitude=0,longitude=0;
        if (first_marker_center_ && markers!=null && markers.size()>0) {
        	latitude=markers.get(0).latitude;
        	longitude=markers.get(0).longitude;
        } else
	        if (TabbedActivity.latitude!=null && TabbedActivity.longitude!=null) {
	        	latitude=TabbedActivity.latitude;
	        	longitude=TabbedActivity.longitude;
	        }
        if (latitude!=0 && longitude!=0) {
        	// GeoPoint takes microdegrees: latitude 55.75 becomes 55750000.
        	GeoPoint geoPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
            map_controller_.animateTo(geoPoint);
        }
        
        map_controller_.setZoom(11);
        map_view_.invalidate();
	}
	
	private class Handler implements JSONLoader.Handler {
		@Override
		public void requestFinished(List<HashMap<String, String>> output, String error) {
			// A failed request shows its error instead of a map without cinemas.
			if (error != null && !error.equals("")) {
				Alert.showDialog(TabbedActivity.group, error);
				return;
			}
			ArrayList<MapMarker> markers=new ArrayList<MapMarker>();
			// Each item needs numeric "longitude", "latitude" and "id", or parsing throws. Empty
			// output shows a map with no cinema markers.
			for(HashMap<String, String> item:output) {
				MapMarker marker=new MapMarker();
				marker.longitude=Double.parseDouble(item.get("longitude").toString());
				marker.latitude=Double.parseDouble(item.get("latitude").toString());
				marker.title=item.get("title");
				marker.description="";
				// A non-empty url makes MapMarkersOverlay open details for this cinema when
				// tapped.
				marker.url="cinemas";
				marker.id=Integer.parseInt(item.get("id"));
				marker.type=Types.CINEMAS;
				markers.add(marker);
			}
	        show(markers);
		}
		
		@Override
		public void registrationRequired(String error) { }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu item id (a Types value) goes to TabbedActivity as "child_activity".
		Intent intent = new Intent(this, TabbedActivity.class);
		intent.putExtra("child_activity", item.getItemId());
		startActivity(intent);		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item's id and order come from Types constants, so onOptionsItemSelected can forward
		// the id as it is.
		menu.add(Menu.NONE, Types.MOVIES, Types.MOVIES, getResources().getString(R.string.title_movies)).setIcon(R.drawable.menu_selected_movies);
		menu.add(Menu.NONE, Types.CINEMAS, Types.CINEMAS, getResources().getString(R.string.title_cinemas)).setIcon(R.drawable.menu_selected_cinema);
		menu.add(Menu.NONE, Types.PROFILE, Types.PROFILE, getResources().getString(R.string.title_profile)).setIcon(R.drawable.menu_selected_tickets);
		menu.add(Menu.NONE, Types.HELP, Types.HELP, getResources().getString(R.string.title_help)).setIcon(R.drawable.menu_selected_help);
		return super.onCreateOptionsMenu(menu);
	}
}

/*
 * Draws one icon per MapMarker, anchored at its bottom centre, and opens DetailsActivity for a
 * tapped marker that has a url. addOverlay appends to markers_ and overlays_ together, so a tap
 * index from ItemizedOverlay picks the matching marker. populate rebuilds the drawn items through
 * size and createItem.
 */
package com.cinema;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MapMarkersOverlay  extends ItemizedOverlay<OverlayItem> {
	private Activity activity_=null;
	private ArrayList<OverlayItem> overlays_=new ArrayList<OverlayItem>(); 
	private ArrayList<MapMarker> markers_=new ArrayList<MapMarker>(); 
	
	public MapMarkersOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
	}
	
	public MapMarkersOverlay(Drawable defaultMarker, Activity activity) {
		super(boundCenterBottom(defaultMarker));
		activity_=activity;
	}
	
    @Override
    protected OverlayItem createItem(int i) {
      return overlays_.get(i);
    }
    
    @Override
	protected boolean onTap(int index) {
    	// The index comes from overlays_, which matches markers_ because both grow together in
    	// addOverlay.
    	MapMarker marker=markers_.get(index);
    	// Markers without a url, like the user's position, open nothing, but the tap is still
    	// consumed.
    	if (marker.url!=null && !marker.url.equals("")) {
    		Intent intent = new Intent(activity_, DetailsActivity.class);
        	intent.putExtra("com.cinema.type", marker.type);
        	intent.putExtra("com.cinema.id", ""+marker.id);
        	intent.putExtra("com.cinema.url", marker.url);
        	TabbedActivity.group.startActivity("MapDetails", "", intent, 0);
    	}
    	return true;
	}
    
    @Override
    public int size() {
      return overlays_.size();
    }
    
    public void addOverlay(MapMarker m) {
    	markers_.add(m);
    	// Coordinates are stored as microdegrees, e.g. 37.6 becomes 37600000.
    	OverlayItem overlayitem = new OverlayItem(new GeoPoint((int)(m.latitude*1E6), (int)(m.longitude*1E6)), m.title, m.description);
    	overlays_.add(overlayitem);
    	// Must follow each add so ItemizedOverlay sees the new item through size and createItem.
    	populate();
    }
}

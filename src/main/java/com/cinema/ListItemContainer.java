/*
 * Keeps items re-sorted newest-first after each insert and groups them, in that order, into a map
 * keyed by each item's formatted date string, so each key's list holds one day's items.
 */
package com.cinema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ListItemContainer<T extends ListItemInterface> {
	ArrayList<T> objects = new ArrayList<T>();
	
	public void addData( T c ) {		
		objects.add( c );
		Collections.sort(objects);
		Collections.reverse(objects);
	}
	
	public Map<String, ArrayList<T> > getSortedData() {
		Map<String, ArrayList<T> > results = new LinkedHashMap<String,  ArrayList<T> >();
			
		if(objects==null || objects.size()==0 ) {
			// With no items a plain HashMap comes back; otherwise the LinkedHashMap keeps keys in
			// sorted order.
			return new HashMap<String, ArrayList<T> >();
		}
		for(T c : objects) {
			// Every item must be a ListItemObject, or this cast throws ClassCastException.
			ListItemObject currentItem = (ListItemObject) c;
			if(results.get( currentItem.getDateString() ) == null) {
				results.put( currentItem.getDateString() ,new ArrayList<T>());
			}
			
			results.get( currentItem.getDateString() ).add( c );
		}
		return results;	
	}
}

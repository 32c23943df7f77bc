/*
 * Contract for screens that say whether they are searchable and accept a search term.
 */
package com.cinema;

public interface SearchActivityIface {
	
	public boolean searchable();
	
	public void search(String searchTerm);
	
}

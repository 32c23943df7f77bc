/*
 * Declares the ordering and the date label by which ListItemContainer sorts and groups its items.
 */
package com.cinema;

public interface ListItemInterface extends Comparable {
	
	public int compareTo(Object o);
	public String getDateString();
}

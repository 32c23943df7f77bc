package com.cinema;

import java.io.Serializable;

/**
 * One point for the map; url, id and type say which details screen a tap on it opens.
 */
public class MapMarker implements Serializable {
	private static final long serialVersionUID = 1L;

	public double latitude;
	public double longitude;
	public String title;
	public String description;
	public String url;
	public int id;
	public int type;
}

package com.cinema;

/**
 * Integer codes for screen types. They are sent as the "com.cinema.type" intent extra, handed to
 * the tab group when a screen is started, and serve as menu item ids and "child_activity" values.
 */
public class Types
{
    // Activity types
    //
    public static final int MOVIES                = 0x1;
    public static final int CINEMAS               = 0x2;
    public static final int PEOPLE                = 0x4;

    public static final int CINEMA_DETAILS        = 0x7;
    public static final int CINEMA_OVERVIEW       = 0x9;
    public static final int CINEMA_SCHEDULES      = 0x8;
    public static final int CINEMA_REVIEWS       =  0x9;

    public static final int MOVIE_DETAILS         = 0xf;
    public static final int MOVIE_SCHEDULES       = 0x10;
    public static final int MOVIE_ABOUT           = 0x11;
    public static final int MOVIE_MORE            = 0x12;
    public static final int MOVIE_TRAILER         = 0x13;


    /////////////////////////////////////////////////////////////////////////////////
    
    public static final int HALLSCHEME            = 0x80; 
    
	public static final int SEARCH                = 0x204;
	public static final int MOVIE_SHOWING         = 0x204;
	public static final int HELP                  = 0x203;
	public static final int CONFIRM_TICKETS       = 0x205;
	public static final int PROFILE               = 0x200;
	public static final int HISTORY               = 0x100;
	public static final int COMMENTS  = 0x20;
	public static final int REVIEWS   = 0x40;

}

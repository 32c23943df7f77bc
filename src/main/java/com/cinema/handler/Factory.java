package com.cinema.handler;

import android.app.Activity;
import android.app.ActivityGroup;

import com.cinema.Types;

import ru.privevik.pay.http.JSONLoader;
import ru.privevik.pay.http.TextLoader;

/**
 * Maps screen types to handlers; an unknown type returns null, so callers must check.
 * CINEMA_SCHEDULES and MOVIE_SCHEDULES both give a Schedule. Because ActivityGroup extends
 * Activity, an ActivityGroup argument picks this overload; cast it to Activity to reach the
 * TextLoader one.
 */
public class Factory {
    public static JSONLoader.Handler get(int id, ActivityGroup activity) {
        JSONLoader.Handler handler = null;
        switch(id) {
            case Types.MOVIES:
            	handler = new Movie(activity);
                break;
            case Types.CINEMAS:
                handler = new Cinema(activity);
                break;
            case Types.CINEMA_SCHEDULES:
            	handler = new Schedule(activity);
                break;
            case Types.CINEMA_OVERVIEW:
            	handler = new CinemaOverview(activity);
                break;
            case Types.MOVIE_MORE:
            	handler = new MovieMore(activity);
                break;
            case Types.MOVIE_ABOUT:
            	handler = new MovieAbout(activity);
                break;
            case Types.MOVIE_SCHEDULES:
            	handler = new Schedule(activity);
                break;
        }
        return handler;
    }
    
    /**
     * Only HALLSCHEME is known here; any other type returns null.
     */
    public static TextLoader.Handler get(int id, Activity activity) {
        TextLoader.Handler handler = null;
        switch(id) {
            case Types.HALLSCHEME:
            	handler = new Hallscheme(activity);
            	break;
        }
        return handler;
    }
    
}

package com.cinema.handler;

import android.app.Activity;
import android.app.ActivityGroup;

import ru.privevik.pay.http.JSONLoader;
import ru.privevik.pay.http.TextLoader;

/**
 * Maps numeric request ids to handlers; an unknown id returns null, so callers must check. Ids 8
 * and 16 both give a Schedule. Because ActivityGroup extends Activity, an ActivityGroup argument
 * picks this overload; cast it to Activity to reach the TextLoader one.
 */
public class Factory {
    public static JSONLoader.Handler get(int id, ActivityGroup activity) {
        JSONLoader.Handler handler = null;
        switch(id) {
            case 1:
            	handler = new Movie(activity);
                break;
            case 2:
                handler = new Cinema(activity);
                break;
            case 8:
            	handler = new Schedule(activity);
                break;
            case 9:
            	handler = new CinemaOverview(activity);
                break;
            case 18:
            	handler = new MovieMore(activity);
                break;
            case 17:
            	handler = new MovieAbout(activity);
                break;
            case 16:
            	handler = new Schedule(activity);
                break;
        }
        return handler;
    }
    
    /**
     * Only id 128 is known here; any other id returns null.
     */
    public static TextLoader.Handler get(int id, Activity activity) {
        TextLoader.Handler handler = null;
        switch(id) {
            case 128:
            	handler = new Hallscheme(activity);
            	break;
        }
        return handler;
    }
    
}

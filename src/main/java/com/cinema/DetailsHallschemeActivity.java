/*
 * Shows the seat map for one schedule entry and lets the user choose seats before moving on to
 * ticket confirmation. onCreate either takes the schedule's property map from the launching intent
 * or fetches it as JSON. Both paths end in ScheduleDetailsHandler.requestFinished, which builds a
 * Hallscheme through Factory, gives it the seat listener and the properties, and downloads the
 * hall scheme text with that Hallscheme as the loader's handler. The listener shares id_, map_ and
 * reserved_ with the activity: it tracks the chosen seat ids, caps them by maxSeatsInOrder, and
 * passes the chosen seats' JSON to ConfirmTicketsActivity.
 */
package com.cinema;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.cinema.db.ReservationDatabaseHelper;
import com.cinema.draw.HallschemeView;
import com.cinema.handler.Factory;
import com.cinema.handler.Hallscheme;
import com.cinema.helper.Alert;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.JSONLoader;
import ru.privevik.pay.http.TextLoader;

public class DetailsHallschemeActivity extends OrmLiteBaseActivity<ReservationDatabaseHelper> {
    static {
        // Because this is static, the factory is registered when the class loads, before
        // OrmLiteBaseActivity asks OpenHelperManager for a helper, so the helper it gets is a
        // ReservationDatabaseHelper.
        OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory() {
            @Override
            public OrmLiteSqliteOpenHelper getHelper(Context context) {
                return new ReservationDatabaseHelper(context);
            }
        });
    }

    /**
     * Schedule id from the intent extra, used as the %d in both request paths; it stays 0 when the
     * intent has no extras.
     */
    private int id_;
    private int type_;
    /**
     * Schedule properties, taken from the intent extra or from the first map of the JSON reply;
     * maxSeatsInOrder is read from here and the whole map is forwarded to confirmation.
     */
    private HashMap<String, String> map_;
    /**
     * Ids of the seats currently chosen, in the order they were picked; its size drives the
     * reserve button and the seat cap.
     */
    private List<Integer> reserved_ = new Vector<Integer>();

    HallschemeView.OnSeatSelectedListener onSeatSelectedListener_ = new HallschemeView.OnSeatSelectedListener() {
        // Maps each seat id to that seat's JSON object; it is filled by setSeatsInfo, and a
        // repeated id replaces the earlier entry.
        private HashMap<Integer, JSONObject> seatsInfo = new HashMap<Integer, JSONObject>();
        public void setSeatsInfo(String data) {
            try {
                JSONArray tmp = new JSONArray(data);
                JSONObject jobj = null;
                // Only the last element of the top-level array survives this loop; an empty array
                // leaves jobj null, and the method returns without changes.
                for (int i=0; i<tmp.length(); i++) {
                    jobj = (JSONObject) tmp.get(i);
                }
                if (jobj == null) return;

                // Walks sections[].seats[] and indexes each seat by its integer id. A missing key
                // or a wrong type throws JSONException, which is printed and stops indexing, while
                // seats added so far stay in place.
                JSONArray sections = jobj.getJSONArray("sections");
                for (int i=0; i<sections.length(); i++) {
                    JSONArray seats = ((JSONObject)sections.get(i)).getJSONArray("seats");
                    for (int j=0; j<seats.length(); j++) {
                        JSONObject seatInfo = ((JSONObject)seats.get(j));
                        seatsInfo.put(Integer.valueOf(seatInfo.getInt("id")), seatInfo);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getSeatInfo(Integer seat) {
            // Returns the seat's JSON text, or null for an unknown id; that null is still added to
            // the list sent to confirmation.
            return seatsInfo.get(seat)!=null ? seatsInfo.get(seat).toString() : null;
        }
        
        public void seatSelected(Integer seat, boolean selected) {
            if (selected) {
                reserved_.add(seat);
            } else {
                // seat is an Integer, so List.remove(Object) runs and removes the value, not the
                // element at that index: removing seat 5 from [12, 5] leaves [12].
                reserved_.remove(seat);
            }
            // The button is looked up on every call because the layout may not contain it. It is
            // enabled only while at least one seat is chosen, and each call replaces the previous
            // click listener with a new one.
            Button reserve = (Button)findViewById(R.id.reserve);
            if (reserve != null) {
                reserve.setEnabled(reserved_.size() > 0);
                reserve.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button reserve = (Button)findViewById(R.id.reserve);
                        try {
                            ArrayList<String> seatsInfo = new ArrayList<String>();
                            // The list is built at click time, so it reflects reserved_ as it is
                            // then, in selection order.
                            for (Integer seat:reserved_) {
                                seatsInfo.add(getSeatInfo(seat));
                            }
                            Intent intent = new Intent(DetailsHallschemeActivity.this, ConfirmTicketsActivity.class);
                            intent.putExtra("com.cinema.id", id_);
                            intent.putExtra("com.cinema.properties", map_);
                            intent.putExtra("com.cinema.seatsinfo", seatsInfo);
                            startActivity(intent);
                            reserve.setEnabled(true);
                        } catch(Exception e) {
                            Log.v("cinema", "DetailsHallschemeActivity::seatSelectedListener(): " + e.toString());
                        }                        
                    }
                });                
            }
        }

        public boolean seatCanBeSelected() {
            try {
                // Returns false once the count reaches the cap: with maxSeatsInOrder "4" and four
                // seats chosen, 4 >= 4 blocks a fifth. With no key, or with a value parseInt
                // rejects (which is logged), there is no cap.
                if (map_.get("maxSeatsInOrder") != null) {
                    int maxSeats = Integer.parseInt(map_.get("maxSeatsInOrder"));
                    if (reserved_.size() >= maxSeats) {
                        return false;
                    }
                }
            } catch(Exception e) {
                Log.v("cinema", "DetailsHallschemeActivity::seatCanBeSelected(): " + e.toString());
            }
            
            return true;
        }
    };

    private class ScheduleDetailsHandler implements JSONLoader.Handler
    {

        @Override
        public void requestFinished(List<HashMap<String, String>> output, String payload) {
            // A non-empty payload carries a message for the user; it is shown in a dialog and
            // nothing is loaded.
            if (payload != null && !payload.equals("")) {
                Alert.showDialog(DetailsHallschemeActivity.this, payload);
                return;
            }

            // Only the first map of the reply is used; with null or empty output nothing happens,
            // and the loading layout stays.
            if ((output != null) && (output.size() > 0)) {
                map_ = output.get(0);
                Hallscheme hallscheme = null;
                hallscheme = (Hallscheme)Factory.get(Types.HALLSCHEME, DetailsHallschemeActivity.this);
                hallscheme.setOnSeatSelectedListener(onSeatSelectedListener_);
                hallscheme.setProperties(map_);            	    

                // The Hallscheme is the loader's handler, so the downloaded text goes to it. With
                // id_ 42, the request path is the service URL string followed by
                // schedules/42/hallscheme.
                TextLoader request = new TextLoader(hallscheme, getResources().getString(R.string.cinema_cookie_domain), (ApplicationContext) getApplication(), getResources().getString(R.string.cinema_auth_header_data));
                String url_ = String.format(getResources().getString(R.string.cinema_service_url) + "schedules/%d/hallscheme", id_);
                request.execute(url_);                
            }
        }

        @Override
        public void registrationRequired(String result) {
        }
    };	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A loading layout is shown until a later step replaces it.
        setContentView(R.layout.loading);

        Bundle extras = getIntent().getExtras();
        if(extras !=null) {
            type_ = extras.getInt("com.cinema.type");
            id_ = extras.getInt("com.cinema.id");
            map_ = (HashMap<String, String>) extras.get("com.cinema.properties");
        }
        
        ScheduleDetailsHandler handler = new ScheduleDetailsHandler();
        // Without properties in the intent, they are fetched as JSON from schedules/<id> against
        // the service URL. Otherwise the passed map is wrapped in a one-element list and fed
        // straight to requestFinished with an empty payload, so both cases take the same path, the
        // second one at once.
        if (map_ == null) {
            JSONLoader request = new JSONLoader(getResources().getString(R.string.cinema_service_url), getResources().getString(R.string.cinema_cookie_domain), handler, (ApplicationContext) getApplication(), getResources().getString(R.string.cinema_auth_header_data));
            request.execute(String.format("schedules/%d", id_));
        }
        else {
            List<HashMap<String, String>> output = new Vector<HashMap<String, String>>();
            output.add(map_);
            handler.requestFinished(output, "");
        }
    }    	

    @Override
    public void onStop() {
        super.onStop();

        // findViewById returns null when the current layout has no draw_view, for example while
        // the loading layout is still shown; otherwise the view's cache is cleared and its memory
        // freed.
        HallschemeView drawHallscheme = (HallschemeView) findViewById(R.id.draw_view);
        if (drawHallscheme != null) {
            drawHallscheme.clearCache(true);
            drawHallscheme.freeMemory();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item opens TabbedActivity, and the item id (one of the Types constants added in
        // onCreateOptionsMenu) is passed on as child_activity.
        Intent intent = new Intent(this, TabbedActivity.class);
        intent.putExtra("child_activity", item.getItemId());
        startActivity(intent);
        return true;
    }	    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The ids given here are the ones that onOptionsItemSelected forwards, so a new entry
        // needs its own Types constant.
        menu.add(Menu.NONE, Types.MOVIES, Types.MOVIES, getResources().getString(R.string.title_movies)).setIcon(R.drawable.menu_selected_movies);
        menu.add(Menu.NONE, Types.CINEMAS, Types.CINEMAS, getResources().getString(R.string.title_cinemas)).setIcon(R.drawable.menu_selected_cinema);
        menu.add(Menu.NONE, Types.PROFILE, Types.PROFILE, getResources().getString(R.string.title_profile)).setIcon(R.drawable.menu_selected_tickets);
        menu.add(Menu.NONE, Types.HELP, Types.HELP, getResources().getString(R.string.title_help)).setIcon(R.drawable.menu_selected_help);
        return super.onCreateOptionsMenu(menu);
    }	

    private String normal_logo_url;
}

/*
 * Lets the user pick a city to filter a list screen. The constructor opens a loading dialog
 * straight away. When the JSON loader calls requestFinished, the same dialog switches to a
 * spinner: its first entry means no city, and each returned city name follows. A later selection
 * refreshes the activity's city parameter group with the chosen id, or with an empty string for
 * the first entry, and then closes the dialog. An error closes the dialog and shows an alert.
 */
package com.cinema.handler;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.cinema.ListViewActivity;
import com.cinema.TabbedActivity;
import com.cinema.helper.Alert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ru.zenlaro.R;
import ru.privevik.pay.http.JSONLoader;

public class Cities implements JSONLoader.Handler {
	private Dialog dialog_;
    /**
     * Holds city ids in the order their names were added to the spinner. Spinner position n
     * therefore maps to ids_.get(n - 1), because position 0 is the no-city entry.
     */
    private List<String> ids_;
    private ListViewActivity activity_;
	
    public Cities(ListViewActivity activity) {
        activity_ = activity;
        ids_ = new ArrayList<String>();
        dialog_ = new Dialog(activity_);
        dialog_.setContentView(R.layout.loading);
        dialog_.setTitle(R.string.choose_city_dialog_title);
        dialog_.show();
    }

    @Override
    public void requestFinished(List<HashMap<String, String>> output, String error) {
        dialog_.setContentView(R.layout.spinner);
        // A null or empty error counts as success; only a non-empty error takes the alert branch.
        if (error == null || error.equals("")) {
            if (output != null) {
            	List<String> cities = new ArrayList<String>();
            	cities.add(activity_.getString(R.string.choose_city_dialog_none));
                for (final Iterator<HashMap<String, String>> iterator = output
						.iterator(); iterator.hasNext();) {
                    final HashMap<String,String> city = iterator.next();
                    ids_.add(city.get("id"));
                    cities.add(city.get("name"));
                }
                Spinner spinner = (Spinner) dialog_.findViewById(R.id.spinner);
                if (spinner != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity_, android.R.layout.simple_spinner_item, cities);
                    spinner.setAdapter(adapter);
                    spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
						// the spinner reports a selection once on setup; ignore it
						private boolean init_ = true;
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (init_) {
                                init_ = false;
                            } else {
                                if (position > 0) {
                                    // For example, position 2 reads ids_.get(1), the second city's
                                    // id, and sends "city=" followed by that id. Picking the first
                                    // entry sends an empty string for the city group.
                                    activity_.refresh(ListViewActivity.PARAMS_GROUP_CITY, "city=" + ids_.get(position - 1));
                                } else {
                                    activity_.refresh(ListViewActivity.PARAMS_GROUP_CITY, "");
                                }
                                dialog_.cancel();
                            }
                        }
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }

            } else {
                // Null output with no error closes the dialog without any message.
                dialog_.cancel();
            }
        } else {
            dialog_.cancel();
            // The alert is shown on the shared TabbedActivity.group rather than on activity_.
            Alert.showDialog(TabbedActivity.group, error);
        }
    }
    
    public void registrationRequired(String error) {
    	
    }

}

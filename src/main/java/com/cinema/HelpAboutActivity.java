/*
 * Shows the about screen: a version line built from the installed package's version name, and a
 * button that opens the web site in whatever app handles a view intent. The options menu offers
 * the same four entries as the other screens, and any choice goes to TabbedActivity with the item
 * id.
 */
package com.cinema;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.zenlaro.R;

public class HelpAboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_app);

        try {
            ComponentName comp = new ComponentName(this, HelpAboutActivity.class);
            // Looks up this app's own package; the version text resource, a space and versionName
            // together form the line. If the lookup fails, the exception is logged and the version
            // view keeps its layout text.
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            String version_name = getResources().getString(R.string.version_text) + " " + pinfo.versionName;

            TextView verson_view = (TextView) findViewById(R.id.version);
            if (verson_view != null) verson_view.setText(version_name);
        }
        catch(PackageManager.NameNotFoundException exc) {
            Log.v("HelpAboutActivity:","package name", exc);
        }

        Button webSite = (Button) findViewById(R.id.web_site_btn);
        // The button is optional in the layout; when present, a tap starts an ACTION_VIEW intent
        // for the site address, so the system picks a browser.
        if (webSite != null) {
            webSite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri callUri = Uri.parse("http://cinema.example");
                    Intent callIntent = new Intent(Intent.ACTION_VIEW, callUri);
                    startActivity(callIntent);
                }

            });            
        }
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item, whatever its id, opens TabbedActivity, and the id is passed on as
        // child_activity.
        Intent intent = new Intent(this, TabbedActivity.class);
        intent.putExtra("child_activity", item.getItemId());
        startActivity(intent);
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The Types values are both the item ids and the ordering keys, so items appear in
        // that order.
        menu.add(Menu.NONE, Types.MOVIES, Types.MOVIES, getResources().getString(R.string.title_movies)).setIcon(R.drawable.menu_selected_movies);
        menu.add(Menu.NONE, Types.CINEMAS, Types.CINEMAS, getResources().getString(R.string.title_cinemas)).setIcon(R.drawable.menu_selected_cinema);
        menu.add(Menu.NONE, Types.PROFILE, Types.PROFILE, getResources().getString(R.string.title_profile)).setIcon(R.drawable.menu_selected_tickets);
        menu.add(Menu.NONE, Types.HELP, Types.HELP, getResources().getString(R.string.title_help)).setIcon(R.drawable.menu_selected_help);
        return super.onCreateOptionsMenu(menu);
    }	

}

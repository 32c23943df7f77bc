/*
 * Downloads an end-user license text and shows it in a WebView with an accept button. onCreate
 * reads two flags from the intent, picks the license address from shared preferences by isRuRu,
 * and starts a TextLoader whose Handler receives the text. The Handler chooses the layout by
 * isSettings and shows any error payload. Once the page finishes loading, it enables accept, which
 * stores show_license_Boolean as false and opens TabbedActivity. isSettings also decides whether
 * an options menu appears.
 */
package com.cinema;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.cinema.helper.Alert;
import com.utils.Debuggable;

import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.TextLoader;

public class LicenseActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            // Without extras, both flags keep their false defaults, so the plain layout and the
            // license_URL key are used.
            isSettings = extras.getBoolean("com.cinema.settings");
            isRuRu = extras.getBoolean("com.cinema.ruru");
        }        

        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE);
        String license_url = "";

        // A missing preference yields an empty string rather than null, so the checks below never
        // see null.
        if (isRuRu) {
            license_url = settings.getString("payments_license_URL", "");    			
        }
        else {
            license_url = settings.getString("license_URL", "");
        }

        // An address with its own scheme (http or https) is used as it is.
        if (!license_url.contains("://")) {
            license_url = HTTP_PREFIX + license_url;
        }

        TextLoader request = new TextLoader(new Handler(), getResources().getString(R.string.cinema_cookie_domain), (ApplicationContext) getApplication(), getResources().getString(R.string.cinema_auth_header_data));
        request.execute(new String[]{ license_url });

        // The address is logged only in debuggable builds.
        if (Debuggable.is()) Log.v("cinema", "license " + license_url);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Receives the downloaded text (view_) and an error payload from the TextLoader started in
     * onCreate.
     */
    class Handler implements TextLoader.Handler
    {
        @Override
        public void requestFinished(String view_,String payload)
        {        	
            if (isSettings) {
                // The layout is set before the payload check, so an error dialog appears over the
                // real screen rather than the loading one.
                setContentView(R.layout.license_settings);
                TextView title = (TextView)findViewById(R.id.title);
                if (title != null) {
                    title.setText(getResources().getString(R.string.eula_title));
                }
            } else {
                setContentView(R.layout.license);
            }

            if (payload != null && !payload.equals("")) {
                Alert.showDialog(LicenseActivity.this, payload);
                return;
            }

            final WebView webview = (WebView)findViewById(R.id.textLicense);
            webview.setWebChromeClient(new WebChromeClient() {
                @Override  
                public void onProgressChanged(WebView view, int progress)  
                {
                    // Accept stays disabled until the WebView reports full progress, so the user
                    // cannot accept before the text is loaded.
                    if (progress >= 100) {
                        Button accept = (Button) findViewById(R.id.accept);
                        if (accept != null) {
                            accept.setEnabled(true);
                            accept.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preference), MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    // A false show_license_Boolean records the acceptance in
                                    // preferences before moving on to the main screen.
                                    editor.putBoolean("show_license_Boolean", false);
                                    editor.commit();

                                    Intent intent = new Intent(LicenseActivity.this, TabbedActivity.class);
                                    startActivity(intent);
                                }
                            });	 
                        }
                    }
                }
            });

            // With no base URL, the HTML is rendered as given; a null view_ falls back to the
            // bundled default license text.
            webview.loadDataWithBaseURL(null, view_ == null ? getResources().getString(R.string.text_license_default) : view_, "text/html", "utf-8", null);
            // Alpha 0 makes the WebView transparent, so the layout's background shows through.
            webview.setBackgroundColor(Color.parseColor("#00000000"));

        }                	
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {	
        Intent intent = new Intent(this, TabbedActivity.class);
        intent.putExtra("child_activity", item.getItemId());
        startActivity(intent);
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false when not opened from settings means no options menu is shown on the
        // first-run license screen.
        if (isSettings) {
            menu.add(Menu.NONE, Types.MOVIES, Types.MOVIES, getResources().getString(R.string.title_movies)).setIcon(R.drawable.menu_selected_movies);
            menu.add(Menu.NONE, Types.CINEMAS, Types.CINEMAS, getResources().getString(R.string.title_cinemas)).setIcon(R.drawable.menu_selected_cinema);
            menu.add(Menu.NONE, Types.PROFILE, Types.PROFILE, getResources().getString(R.string.title_profile)).setIcon(R.drawable.menu_selected_tickets);
            menu.add(Menu.NONE, Types.HELP, Types.HELP, getResources().getString(R.string.title_help)).setIcon(R.drawable.menu_selected_help);
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }	    

    private boolean isSettings = false;
    private boolean isRuRu = false;
    /**
     * Added only when the stored address contains no "://".
     */
    private static final String HTTP_PREFIX = "http://";
}

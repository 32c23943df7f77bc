/*
 * Runs the startup screen: it reads the last known location, registers the device with a cinema
 * service, then registers it with a payments service. Each registration goes through a
 * RegistrationRequest, whose Handler callback reports the result. The handlers copy the returned
 * cookies into the WebView cookie manager and store settings in shared preferences. They then call
 * startApplication, which opens the license or tabs screen once both registrations have finished,
 * or shows an update dialog when the server offers a newer version code. The two finished flags
 * and the static coordinates are the state shared by these steps, and onCreate, the cinema handler
 * and the dialog's cancel button drive the order.
 */
package ru.zenlaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cinema.LicenseActivity;
import com.cinema.TabbedActivity;
import com.cinema.helper.Alert;
import com.utils.Debuggable;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.http.HttpCache;
import ru.privevik.pay.http.RegistrationRequest;

public class FirstScreen extends Activity {
	private static final String TAG = "FirstScreen";

	private static final String PAYMENTS_ANDROID = "cinema-android";

	private static final String CINEMA_ANDROID = "cinema-android";
	private static final String ANDROID = "Android";
	
	private static final String DEFAULT_LANGUAGE = "RU";
	private static final String IMEI = "imei";
	private static final String CITY = "city";
	private static final String DEVICE_ID = "deviceId";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String LOCATION = "location";
	private static final String APP = "app";
	private static final String APP_VER = "appVer";
	private static final String DEVICE_OS = "deviceOs";
	private static final String DEVICE_OS_VER = "deviceOsVer";
	private static final String DEVICE_NAME = "deviceName";
	private static final String LANGUAGE = "language";
	private static final String API_VER = "apiVer";
	
	/**
	 * Stay null when neither GPS nor the network provider has a last known fix. Being static, they
	 * outlive this screen's instance, and both request builders read them.
	 */
	private static Double latitude = null;
	private static Double longitude = null;
	
	private LocationManager lm_;
	/**
	 * Each flag is set by its handler as soon as a response arrives, even one carrying an error;
	 * startApplication needs both true before it leaves this screen.
	 */
	private boolean cinema_registration_finished_ = false;
	private boolean payments_registration_finished_ = false;
	/**
	 * Filled in by createCinemaRegistrationObject; it stays 0 if the package lookup fails, so any
	 * offered version above 0 then counts as an update.
	 */
	private int appVersion = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_screen);
        
        // The sync manager must exist before saveCookie, onResume and onPause call getInstance on
        // it.
        CookieSyncManager.createInstance(this);
        HttpCache.createInstance(getCacheDir());
        Debuggable.init(this);
        ApplicationContext applicationContext = (ApplicationContext)getApplication();
        applicationContext.getImageLoaderPoolInstance().
        	setAuthHeaderData(getResources().getString(R.string.cinema_auth_header_data));
        // Stays null, so the handlers get no progress dialog to dismiss.
        ProgressDialog pd = null;
        
        lm_ = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
        Location location = lm_.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // A GPS fix is preferred; the network provider is only a fallback.
        if (location == null){
            location = lm_.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        
        if (location != null) {
        	latitude = new Double(location.getLatitude());
        	longitude = new Double(location.getLongitude());
        }
        // Only the cinema request starts here; the payments request follows from CinemaHandler or
        // from the update dialog's cancel button.
        this.cinemaRegistration(pd, applicationContext);
    }

    @Override
	public void onResume() {
		super.onResume();
		// Syncing starts here and stops in onPause, so cookies are flushed in the background only
		// while the screen is in front.
		CookieSyncManager.getInstance().startSync();
	}
    
    /**
     * Returns true only when it opened the next screen or showed the update dialog. Example: with
     * appVersion 5, an upgrade version of 6 shows the dialog whatever the flags are; a version of
     * 5, or a missing key read as 0, falls through to the flags check.
     */
    synchronized public boolean startApplication(SharedPreferences settings, JSONObject upgrade)
    {
		boolean isStarted = false;
    	
		boolean isUpdateNeeded = false;
		
		if (upgrade != null){
			int updateVersion = 0;
			
			try {
				updateVersion = upgrade.getInt("version");
			} catch (JSONException e) {
				Log.v("Registration", "Cannot get app version", e);
			}
			if (updateVersion > this.appVersion)
				isUpdateNeeded = true;
		}
		
		// The cinema handler runs before any payments request is sent, so its call normally fails
		// this test; the launch then happens from PaymentsHandler, which passes a null upgrade.
		if (!isUpdateNeeded && cinema_registration_finished_ && payments_registration_finished_){
        	// The license screen keeps appearing until the show_license_Boolean preference is set
        	// false; it defaults to true.
        	if (settings.getBoolean("show_license_Boolean", true))
        		showLicense();
        	else
        		showTabs();
			isStarted = true;
        }
		else if (isUpdateNeeded){
			this.showUpdateDialog(upgrade);
			isStarted = true;
		}
		
		return isStarted;
    }
    
	/**
	 * Only the name, value and domain of each cookie carry over into the WebView store. Example: a
	 * cookie with domain .example.com is stored under example.com.
	 */
	private void saveCookie(CookieStore cookieStore) 
	{
		// Locks the same monitor as startApplication, so the two handlers' cookie writes and start
		// checks do not interleave.
		synchronized(this)
		{
			// Создаем объект для работы с cookies 
			CookieManager cookieManager = CookieManager.getInstance(); 
			for (Cookie cookie: cookieStore.getCookies())  
			{
				// Так как мы работаем с android.webkit.CookieManager
				// нам нужно собрать cookie в строку вида "name=value; domain=domain". 
				// Удаляем возможную точку в начале домена в cookie 
				String domain = cookie.getDomain(); 
				if (domain.startsWith(".")) 
					domain = domain.substring(1); 

				// Собираем строку в том виде которой ожидает cookie 
				String cookieString =  cookie.getName() + "=" + cookie.getValue() + 
									"; domain=" + domain; 

				// Записываем созданную строку в CookieManager 
				cookieManager.setCookie(domain, cookieString); 
			}

			// Сохраняем cookies на будующее 
			CookieSyncManager.getInstance().sync();
		}
	}
    
	private void showLicense() {
		Intent intent =	new Intent(this, LicenseActivity.class);
		intent.putExtra("com.cinema.ruru", false);
		startActivity(intent);
	}
	
	private void showTabs() {
		Intent intent =	new Intent(this, TabbedActivity.class);
		startActivity(intent);
	}
    
	/**
	 * A missing mandatory key reads as false and shows the optional message. The dialog cannot be
	 * cancelled, so the back key cannot skip the choice.
	 */
	private void showUpdateDialog(final JSONObject upgrade)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	boolean isMandatory = false;
    	
    	try {
			isMandatory = upgrade.getBoolean("mandatory");
		} catch (JSONException e) {
			Log.v("Registration", "Cannot get app version", e);
		}
		String message = isMandatory ? getResources().getString(R.string.mandatoryAppUpdateMsg) : 
			getResources().getString(R.string.appUpdateMsg);
    	builder.setMessage(message)
    		   .setCancelable(false)
    		   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				// Opens the market page and closes this screen; registration does not
    				// continue.
    				Uri uri = Uri.parse(getResources().getString(R.string.marketURL));
    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
    				startActivity(browserIntent);
    				finish();
    			}
    		})
    		.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				try {
						// Rereads the mandatory flag. If the key is missing, the call throws, so
						// neither finish nor payments registration runs and only the dialog
						// closes.
						if (upgrade.getBoolean("mandatory"))
							finish();
	    				else if (!payments_registration_finished_)
	    					paymentsRegistration(null, (ApplicationContext)getApplication());
					} catch (JSONException e) {
						Log.v("Registration", "Cannot get app version", e);
					}
    					
    				dialog.cancel();
    			}
    		});
    	AlertDialog alert = builder.create();
    	
    	alert.show();
    }
    
	/**
	 * Handles the cinema response, stores its settings, and hands control to the payments
	 * registration unless an update dialog took over.
	 */
	class CinemaHandler implements RegistrationRequest.Handler {

		private ProgressDialog pd_;
		
		public CinemaHandler(ProgressDialog pd)
		{
			pd_ = pd;	
		}

		@Override
		public void requestFinished(CookieStore cookieStore, String licenseURL, 
				  int city, String city_name, 
				  String error, JSONObject upgrade, String supportPhone) {
			// Set before the error check, so a failed request still counts as finished.
			cinema_registration_finished_ = true;
			
			if (pd_ != null){
				if (pd_.isShowing())
					pd_.dismiss();
			}
			
			// A non-empty error only shows an alert, stores nothing, and then falls through to the
			// payments registration below.
			if (error != null && !error.equals("")) {
				Alert.showDialog(FirstScreen.this, error);
			}
			else {
				if (cookieStore != null && cookieStore.getCookies() != null) {
					saveCookie(cookieStore);
					
					SharedPreferences settings = 
							getSharedPreferences(getResources().
									getString(R.string.app_preferences), MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = settings.edit();
					
					if (licenseURL != null)
						prefsEditor.putString("license_URL", licenseURL);
					// City and city name are written only while no city is stored (0), so the
					// first city the server picks is kept over later ones.
					if (settings.getInt(CITY, 0) == 0)
						prefsEditor.putInt(CITY, city).putString("city_name", city_name);
					
					prefsEditor.putString("supportPhone", supportPhone); 
				
					prefsEditor.commit();
					
					// True here only when the update dialog was shown, because payments has not
					// finished yet; the payments request then waits for the dialog's cancel
					// button.
					if (startApplication(settings, upgrade))
						return;
				}
			}
			
			// Reached on an error, on a null cookie store, or when no update is needed.
			paymentsRegistration(null, (ApplicationContext)getApplication());
		}
		
	}
	
	/**
	 * Last step of the chain: on success it stores cookies, the payments license URL and the city
	 * under payments keys, then tries to start. On an error it only shows an alert, leaving the
	 * user on this screen.
	 */
	class PaymentsHandler implements RegistrationRequest.Handler {

		private ProgressDialog pd_;
		
		public PaymentsHandler(ProgressDialog pd)
		{
			pd_ = pd;	
		}

		@Override
		public void requestFinished(CookieStore cookieStore, String licenseURL, 
				  int city, String city_name, 
				  String error, JSONObject upgrade, String supportPhone)  {
			payments_registration_finished_ = true;
			
			if (pd_ != null){
				if (pd_.isShowing())
					pd_.dismiss();
			}
			
			if (error != null && !error.equals("")) {
				Alert.showDialog(FirstScreen.this, error);
			}
			else {
				if (cookieStore != null && cookieStore.getCookies() != null) {
					saveCookie(cookieStore);
					
					SharedPreferences settings = 
							getSharedPreferences(getResources().
									getString(R.string.app_preferences), MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = settings.edit();
					
					if (licenseURL != null)
						prefsEditor.putString("payments_license_URL", licenseURL);
					prefsEditor.putInt("payments_city", city);
				
					prefsEditor.commit();
					
					// A null upgrade means only the two flags decide, and the return value is not
					// used.
					startApplication(settings, null);
				}
			}
		}
		
	}
    
    private void cinemaRegistration(ProgressDialog pd, ApplicationContext applicationContext)
    {
    	JSONObject cinemaRegObject = createCinemaRegistrationObject();
    	RegistrationRequest cinema_request = new RegistrationRequest(
				this.getResources().getString(R.string.cinema_service_url),
				new CinemaHandler(pd),
				cinemaRegObject,
				applicationContext,
				getResources().getString(R.string.cinema_auth_header_data));
    	// The "registration" argument is handed to the request's execute call.
    	cinema_request.execute("registration");
	}
    
    private void paymentsRegistration(ProgressDialog pd, ApplicationContext applicationContext)
    {
    	JSONObject paymentsRegObject = this.createPaymentsRegistrationObject();
    	
		RegistrationRequest payments_request = new RegistrationRequest(
				this.getResources().getString(R.string.payments_service_url),
				new PaymentsHandler(pd),
				paymentsRegObject,
				applicationContext,
				getResources().getString(R.string.payments_auth_header_data));
		payments_request.execute("registration");
    }
    
    /**
     * Builds the cinema registration body from device, app and OS details, the stored city, and
     * the location when no city is stored.
     */
    private JSONObject createCinemaRegistrationObject()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE); 
		SharedPreferences settings = 
				getSharedPreferences(getResources().
						getString(R.string.app_preferences), MODE_PRIVATE);
		LinkedHashMap<String, Object> jsonMap = new LinkedHashMap<String, Object>();
		
		jsonMap.put(DEVICE_ID, telephonyManager.getDeviceId());
		
		String api_ver = "";
		// Takes the trailing version segment of the service URL. Example: a URL ending in /api/v2/
		// matches /v2/, and removing the slashes gives v2; with no match, an empty string is sent.
		Pattern p = Pattern.compile("/(v\\d+)/$");
		Matcher m = p.matcher(this.getResources().getString(R.string.cinema_service_url));
		if( m.find() )  
			api_ver = m.toMatchResult().group(0).replace("/", "");
		
		try {
		    ComponentName comp = new ComponentName(this, FirstScreen.class);
		    PackageInfo pInfo = this.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			jsonMap.put(APP, CINEMA_ANDROID);
		    // This side effect sets the version that startApplication compares against, so it runs
		    // before the cinema handler can fire.
		    this.appVersion = pInfo.versionCode;
		    jsonMap.put(APP_VER, this.appVersion);
		    
		} catch (PackageManager.NameNotFoundException e) {
			Log.v(TAG, e.getMessage());
		}
		
		int city = settings.getInt(CITY, 0);
	    jsonMap.put(DEVICE_OS, ANDROID);
	    jsonMap.put(DEVICE_OS_VER, android.os.Build.VERSION.RELEASE);  
	    jsonMap.put(DEVICE_NAME, android.os.Build.MODEL);  
	    jsonMap.put(IMEI, telephonyManager.getDeviceId());
	    jsonMap.put(LANGUAGE, DEFAULT_LANGUAGE);
		jsonMap.put(CITY, city);
		jsonMap.put(API_VER, api_ver);
		
	    // With no stored city, the server gets the coordinates instead; either one may be null if
	    // no fix was found.
	    if (city == 0){
	    	LinkedHashMap<String, Double> locationMap = new LinkedHashMap<String, Double>();
	    	locationMap.put(LATITUDE, latitude);
	    	locationMap.put(LONGITUDE, longitude);
	    	jsonMap.put(LOCATION, new JSONObject(locationMap));
	    }
	   
	   SharedPreferences.Editor prefsEditor = settings.edit();
	   // String concatenation stores the text "null" when no fix was found.
	   prefsEditor.putString(LATITUDE, "" + latitude);
	   prefsEditor.putString(LONGITUDE, "" + longitude);
	   prefsEditor.commit();
		
		return new JSONObject(jsonMap);
	}
    
    /**
     * Builds the payments body with the same fields as the cinema one, except that the API version
     * comes from the payments service URL and appVersion is not updated.
     */
    private JSONObject createPaymentsRegistrationObject()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE); 
		SharedPreferences settings = 
				getSharedPreferences(getResources().
						getString(R.string.app_preferences), MODE_PRIVATE);
		LinkedHashMap<String, Object> jsonMap = new LinkedHashMap<String, Object>();
		
		jsonMap.put(DEVICE_ID, telephonyManager.getDeviceId());
		
		String api_ver = "";
		// Read from the same city key the cinema handler writes, not from the payments_city key
		// that PaymentsHandler writes.
		int payments_city = settings.getInt(CITY, 0);
		
		Pattern p = Pattern.compile("/(v\\d+)/$");
		Matcher m = p.matcher(this.getResources().getString(R.string.payments_service_url));
		
		if( m.find() )  
			api_ver = m.toMatchResult().group(0).replace("/", "");
		
		try {
		    ComponentName comp = new ComponentName(this, FirstScreen.class);
		    PackageInfo pInfo = this.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			jsonMap.put(APP, CINEMA_ANDROID);
		    jsonMap.put(APP_VER, pInfo.versionCode);
		    
		} catch (PackageManager.NameNotFoundException e) {
			Log.v(TAG, e.getMessage());
		}
		
	    jsonMap.put(DEVICE_OS, ANDROID);
	    jsonMap.put(DEVICE_OS_VER, android.os.Build.VERSION.RELEASE);  
	    jsonMap.put(DEVICE_NAME, android.os.Build.MODEL);  
	    jsonMap.put(IMEI, telephonyManager.getDeviceId());
	    jsonMap.put(LANGUAGE, DEFAULT_LANGUAGE);
		jsonMap.put(CITY, settings.getInt(CITY, 0));
		jsonMap.put(API_VER, api_ver);
		
	    if (payments_city == 0){
	    	LinkedHashMap<String, Double> locationMap = new LinkedHashMap<String, Double>();
	    	locationMap.put(LATITUDE, latitude);
	    	locationMap.put(LONGITUDE, longitude);
	    	jsonMap.put(LOCATION, new JSONObject(locationMap));
	    }
		
		return new JSONObject(jsonMap);
	}

    /**
     * Pairs with onResume: background cookie syncing stops while the screen is not in front.
     */
    @Override
	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
        
	}

	public void onProviderEnabled(String provider) {
		
	}

	public void onProviderDisabled(String provider) {
		
	}
}

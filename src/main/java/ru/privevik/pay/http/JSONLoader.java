/*
 * Requests a JSON resource on a background thread, turns it into a list of string maps with one
 * per JSON object, and reports to a Handler on the UI thread. The URL is the service address with
 * the task argument appended. The request carries an optional Authorization header, the WebView
 * cookies for the configured domain and, when HttpCache holds the argument, If-Modified-Since. A
 * 200 body becomes the list and a 404 gives an empty list. Other codes set error text that the
 * handler receives alongside the list.
 */
package ru.privevik.pay.http;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import com.utils.Debuggable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.privevik.pay.application.ApplicationContext;

public class JSONLoader extends AsyncTask<String, Void, List<HashMap<String,String>>> {  
	public interface Handler {
		void requestFinished(List<HashMap<String,String>> output, String error);
		void registrationRequired(String error);
	}

	public JSONLoader(String service_address, String cookie_domain, Handler handler, ApplicationContext applicationContext, String auth_header_data) {
		service_address_ = service_address;
		cookie_domain_ = cookie_domain;
		handler_ = handler;
		
		this.applicationContext = applicationContext;
		this.auth_header_data = auth_header_data;
	}
	
	@Override
    protected List<HashMap<String,String>> doInBackground(String... arg) {
		InputStream inputStream = null;
		List<HashMap<String,String>> output = new Vector<HashMap<String,String>>();
		if ( Debuggable.is() && Debuggable.is() ) {
			Log.v("payments","JSONLoader: " + service_address_ + arg[0]);
		}
		
		HttpClient httpclient = applicationContext.getHttpClient();
		HttpGet httpget = new HttpGet(service_address_ + arg[0]);
		
		if ( auth_header_data != null && auth_header_data.trim().length() > 0 ) {
			httpget.setHeader("Authorization", auth_header_data);
		}
		
		// Cookies stored by WebView pages for cookie_domain_ go out with this request as well.
		httpget.addHeader("Cookie",CookieManager.getInstance().getCookie(cookie_domain_));
		
		// The cache key is the argument alone, without the service address, so it differs from the
		// full URL the request uses.
		if ( HttpCache.getInstance().cached(arg[0]) ) {
			Date lastmod = HttpCache.getInstance().lastModified(arg[0]);
			if ( lastmod != null ) {
				String s_lastmod = DateUtils.formatDate(lastmod,"EEE, dd MMM yyyy HH:mm:ss zzz");
				httpget.addHeader("If-Modified-Since", s_lastmod);
			}
		}
		
		try {
			HttpResponse response = httpclient.execute(httpget);
			int responseCode = response.getStatusLine().getStatusCode();
			
			HttpEntity entity = response.getEntity();
			if ( entity != null ) {
				inputStream = entity.getContent();
				String result = ApplicationContext.streamToString(inputStream);
				if ( Debuggable.is() ) {
					Log.v("payments","JSONLoader: " + result);
				}
				
				if ( responseCode == 200) {	
					JSONArray json_arr = null;
					JSONObject json_obj = null;
					// A top-level array is tried first; if that parse fails, the body is read as
					// one object, and a failure there raises JSONException, which is caught below
					// as a server error.
					try {
						json_arr = new JSONArray(result);
					}catch(Exception ignore) {
						json_obj = new JSONObject(result);
					}
					if ( json_arr != null ) {
						for(int i=0,ie=json_arr.length(); i<ie; ++i) {
							HashMap<String,String> map = new HashMap<String,String>();
							JSONObject obj = json_arr.getJSONObject(i);
							
							// Keys come from names(); an empty object yields an empty map because
							// the inner loop runs zero times.
							JSONArray names = obj.names();
							for(int j=0,je=obj.length(); j<je; ++j) {
								String key = names.optString(j);
								map.put(key, obj.getString(key));
							}
							output.add(map);
						}
					}
					if ( json_obj != null ) { 
						HashMap<String,String> map = new HashMap<String,String>();
						
						JSONArray names = json_obj.names();
						for(int j=0,je=json_obj.length(); j<je; ++j) {
							String key = names.optString(j);
							map.put(key, json_obj.getString(key));
						}
						output.add(map);
					}
				}else if ( responseCode != 404 ) {
					JSONObject json = null;
					try {
						json = new JSONObject(result);
					} catch(Exception ignore) {}
					if ( json != null && json.has("errorText") ) {
						error_ = json.getString("errorText");
					} else if ( json != null && json.has("error") ) {
						error_ = json.getString("error");
					} else {
						error_ = applicationContext.getString(applicationContext.getResources().getIdentifier("error_server_not_available", "string", applicationContext.getPackageName()));
					}
					if ( Debuggable.is() ) {
						Log.v("payments",responseCode + ": " + error_);
					}
				}
			}	
		} catch(JSONException e) {
			// Bad JSON maps to the server-unavailable text, while other failures such as network
			// errors map to the no-connection text.
			error_ = applicationContext.getString(applicationContext.getResources().getIdentifier("error_server_not_available", "string", applicationContext.getPackageName()));
		} catch(Exception e) {
			error_ = applicationContext.getString(applicationContext.getResources().getIdentifier("error_no_internet_connection", "string", applicationContext.getPackageName()));
			if ( Debuggable.is() ) {
				Log.v("payments","Exception(JSONLoader)" + e.toString());
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					if ( Debuggable.is() ) {
						Log.v("payments","JSONLoader: cannot close stream");
					}
				}
			}
		}
		
        return output;
    }
	
    @Override
    protected void onPostExecute(List<HashMap<String,String>> result) {
    	// error_code_ equal to 1 selects registrationRequired; otherwise the list and error text
    	// go to requestFinished, with error_ still empty after a clean 200 or 404.
    	if ( error_code_ == 1 ) {
    		handler_.registrationRequired(error_);
    	} else {
    		handler_.requestFinished(result, error_);
    	}
    }  
    
    private String service_address_;
    private String cookie_domain_;
    private String error_ = "";
    private int error_code_ = 0;
    private Handler handler_;
    private ApplicationContext applicationContext;
    private String auth_header_data;
}

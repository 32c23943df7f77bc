/*
 * Posts a JSON registration object to a service address on a background thread and hands the
 * outcome to a Handler on the UI thread. doInBackground sends the request through the client
 * shared by ApplicationContext, reads the JSON reply and fills the eula, city, upgrade,
 * supportPhone or error_ fields. onPostExecute then passes those fields and the returned cookie
 * store to Handler.requestFinished. The fields are written only in the background step and read
 * only after it, an order AsyncTask itself keeps.
 */
package ru.privevik.pay.http;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.utils.Debuggable;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import ru.privevik.pay.application.ApplicationContext;

public class RegistrationRequest extends AsyncTask<String, Void, CookieStore> {
	private String auth_header_data_;
	private String service_address_;
	private JSONObject regObject_;
    ApplicationContext applicationContext;

	
	
	/**
	 * The cookie store is null when no reply body arrived, and city_id is 0 when the reply names
	 * no city. Any value the reply did not supply arrives as null.
	 */
	public static interface Handler {
		public void requestFinished(CookieStore client,String eula,int city_id,String city_name,String error,JSONObject upgrade, String supportPhone);
	};
	
	private Handler handler_;
	
	
	public Handler getHandler() {
		return handler_;
	}

	public void setHandler(Handler handler_) {
		this.handler_ = handler_;
	}

	/**
	 * auth_header_data must not be null, since it is compared with the empty string, and an empty
	 * string sends no Authorization header.
	 */
	public RegistrationRequest(String service_address,Handler handler,JSONObject reg_object,ApplicationContext applicationContext,String auth_header_data){
		service_address_=service_address;
		handler_=handler;
		regObject_=reg_object;
		auth_header_data_=auth_header_data; 
		this.applicationContext = applicationContext ;
	}
	
	/**
	 * arg[0] is appended to service_address_ to form the URL. An exception raised after the cookie
	 * store was read still returns that store, together with error_.
	 */
	@Override
	protected CookieStore doInBackground(String... arg) {
		HttpResponse response=null;
		HttpEntity entity=null;
        InputStream is = null;
        int responce_code_=0;
        CookieStore cookies = null;
        // short pause before sending the request
        try { Thread.sleep(500); } catch (InterruptedException e) {}
        String result = null;
        
        int timeoutConnection = 3000;
        int timeoutSocket = 5000;
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
 	   	// The cookie store returned later is this shared client's store, not a fresh one.
 	   	DefaultHttpClient httpclient = applicationContext.getHttpClient();
 	   	HttpPost httppost = new HttpPost(service_address_+arg[0]);
 	   	
        try
        {
        	if(Debuggable.is()) Log.v("payments","Registration: "+regObject_.toString());
     	    if(!auth_header_data_.equals("")) 
     	    	httppost.setHeader("Authorization",auth_header_data_);
        	httppost.setHeader("Content-Type", "application/json");
        	httppost.setEntity(new ByteArrayEntity(regObject_.toString().getBytes("UTF8")));    
        	response = httpclient.execute(httppost);
        	responce_code_ = response.getStatusLine().getStatusCode();
        	entity = response.getEntity();
        	if (entity != null)
        	{
            	// CookieSyncManager.getInstance throws unless createInstance has run, and that
            	// exception lands in the catch below as a no-connection error.
            	CookieSyncManager.getInstance().sync();
            	cookies = httpclient.getCookieStore();
            	is=entity.getContent();
            	result=ApplicationContext.streamToString(is);
            	JSONObject jcardArray = null;
            	// An unparsable body leaves jcardArray null, so even a 200 reply takes the error
            	// branch.
            	try	{jcardArray = new JSONObject(result);} catch (Exception e) {}
            			
            	// A reply missing "eula" makes getString throw, which the catch below turns into
            	// the no-connection message.
            	if(responce_code_==200&&jcardArray!=null){
            		// get city and eula
            		city_=0;
            		eula=jcardArray.getString("eula");
            		JSONObject nearest = null;
            		if(jcardArray.has("nearestCity")) nearest = jcardArray.getJSONObject("nearestCity");
            		// When "city" is absent, id and name are read from nearestCity itself. For
            		// example, {"nearestCity":{"city":{"id":5,"name":"A"}}} gives city_ 5 and name
            		// A.
            		if(nearest!=null&&nearest.has("city")) nearest = nearest.getJSONObject("city");
            		if(nearest!=null&&nearest.has("id")) city_ = nearest.getInt("id");
            		if(nearest!=null&&nearest.has("name")) city_name_ = nearest.getString("name");
            		// check support phone
            		if (!jcardArray.isNull( "supportPhone" ))
            			supportPhone = jcardArray.getString("supportPhone");
                    //check application upgrade
            		if (!jcardArray.isNull( "upgrade" ))
            			upgrade = jcardArray.getJSONObject("upgrade");
                }
        		else {
        			// registration failed. get error message
        			if(jcardArray!=null&&jcardArray.has("errorText")) error_ = jcardArray.getString("errorText");
        			else if(jcardArray!=null&&jcardArray.has("error")) error_ = jcardArray.getString("error");
        			else error_ = applicationContext.getString(applicationContext.getResources().getIdentifier("error_server_not_available", "string", applicationContext.getPackageName()));            	  
       			    // error_ prefers errorText, then error, then the string resource. For example,
       			    // a 500 reply with {"error":"x"} logs "500: x".
       			    if(Debuggable.is())	Log.v("payments",responce_code_+": "+error_);
        		}
       		
            	// Cookies are returned for both good and failed replies, so a non-null error_ is
            	// what marks a failure.
            	return cookies;
        	}
        	else {
        		// A response without a body is reported as no connection and returns no cookies.
        		error_ = applicationContext.getString(applicationContext.getResources().getIdentifier("error_no_internet_connection", "string", applicationContext.getPackageName()));        
            	return null;        		
        	}        		
        }
        catch(Exception e)
        {
        	error_ = applicationContext.getString(applicationContext.getResources().getIdentifier("error_no_internet_connection", "string", applicationContext.getPackageName()));        
		    if(Debuggable.is()) Log.v("payments","Exception: "+error_);
		    if(Debuggable.is()) Log.v("payments","Exception: "+e.toString());
    	    // cookies is still null here unless the failure came after the store was read.
    	    return cookies; 
        }
        finally
        {
            // The stream is closed in finally, so it is closed on each return path.
            if(is!=null) try { is.close(); } catch (IOException e) { if(Debuggable.is()) Log.v("payments","Exception: cannot close stream",e); }
        }
	}

	
	@Override
	protected void onPostExecute(CookieStore cookies) {
		// Runs on the UI thread, and handler_ must be set by then.
		handler_.requestFinished(cookies,eula,city_,city_name_,error_,upgrade,supportPhone);
	}
	
	private String eula;
	private String error_;
	private int city_;
	private String city_name_;
	private JSONObject upgrade;
	private String supportPhone;
}

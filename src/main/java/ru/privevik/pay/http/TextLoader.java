/*
 * Fetches text from a URL with a GET on a background thread, sending the Authorization header and
 * the WebView cookies for a domain. It stores the body in HttpCache under the URL and reports text
 * or error to a Handler. The no-argument constructor needs setHandler before execute, because
 * doInBackground reads applicationContext and auth_header_data_.
 */
package ru.privevik.pay.http;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import ru.privevik.pay.application.ApplicationContext;

public class TextLoader extends AsyncTask<String, Void, String> {
	public static interface Handler {
		public void requestFinished(String text, String error);
	};

	private String cookie_domain_;
	private String auth_header_data_;
	private Handler handler_;
    private ApplicationContext applicationContext;

	public TextLoader(){} ;
	public TextLoader(Handler handler,String cookie_domain, ApplicationContext applicationContext, String auth_header_data){
		handler_=handler;
		cookie_domain_=cookie_domain;
		auth_header_data_=auth_header_data;
        this.applicationContext = applicationContext ;
	}
	
	public void setHandler(Handler handler,String cookie_domain, ApplicationContext applicationContext, String auth_header_data){
		handler_=handler;
		cookie_domain_=cookie_domain;
		auth_header_data_=auth_header_data;
        this.applicationContext = applicationContext ;
	}
	
	
	@Override
	protected String doInBackground(String... arg) {
		String res=null;
		try{			 
	    	HttpClient client=applicationContext.getHttpClient();
	    	HttpGet httpget = new HttpGet(arg[0]);
	    	// auth_header_data_ must not be null, and an empty value sends no header.
	    	if(!auth_header_data_.equals("")) httpget.setHeader("Authorization",auth_header_data_);
    		httpget.addHeader("Cookie",CookieManager.getInstance().getCookie(cookie_domain_));
	    	HttpResponse response=client.execute(httpget);
	    	int responce_code=response.getStatusLine().getStatusCode();
	    	HttpEntity entity = response.getEntity();
	    	// A non-200 status or a missing body returns null while error_ stays null, so the
	    	// handler receives two nulls.
	    	if(responce_code==200&&entity != null){  
	    		InputStream instream=entity.getContent();
	    		// Lines are joined without separators, so a body of "a\nb" becomes "ab".
	    		BufferedReader in = new BufferedReader(new InputStreamReader(instream));
	    		StringBuilder responseObj = new StringBuilder();	    		
	    		String line;
	    		while((line = in.readLine()) != null) 
	    		{
	                responseObj.append(line);
	            }
	    		res=responseObj.toString();
	    		// The cache stores the joined text, not the raw body.
	    		HttpCache.getInstance().set(arg[0],new ByteArrayInputStream(res.getBytes()));
	    	}
	     }
	     catch(Exception e){
	    	 // Any failure returns null text along with this error.
	    	 error_ = applicationContext.getString(applicationContext.getResources().getIdentifier("error_server_not_available", "string", applicationContext.getPackageName()));            	  
	     }
	     return res;
	}

	@Override
	protected void onPostExecute(String text) {
		// With no handler the result is dropped, but the cache was still filled.
		if(handler_!=null) handler_.requestFinished(text,error_);
	}
	private String error_;
}

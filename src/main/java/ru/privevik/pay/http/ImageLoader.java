/*
 * Downloads one image per task on a background thread and hands it to a Handler on the UI thread,
 * along with the URL and any error text. It uses the application's shared HTTP client and adds an
 * Authorization header when one is given. It revalidates against HttpCache: a stored copy adds
 * If-Modified-Since, a 200 reply is stored and decoded, and a 304 reply is decoded from the stored
 * file. Other status codes give a null image and no error text.
 */
package ru.privevik.pay.http;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.utils.Debuggable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;

import ru.privevik.pay.application.ApplicationContext;

public class ImageLoader extends AsyncTask<String, Void, Drawable> {  
	/**
	 * Casts to BitmapDrawable, so any other drawable type throws ClassCastException; the bitmap is
	 * tagged with the screen density.
	 */
	public static Bitmap bitmapFromDrawable(Drawable image, ApplicationContext applicationContext) {
        BitmapDrawable bm = (BitmapDrawable) image;
        Bitmap bitmap = bm.getBitmap();
        bitmap.setDensity(applicationContext.getResources().getDisplayMetrics().densityDpi);
        return bitmap;
    }
	
	public interface Handler {
		void requestFinished(Drawable output, String url, String error);
		int getId();
	}
	
	/**
	 * Leaves the handler, header and context unset; setHandler must be called before execute,
	 * since doInBackground uses the context.
	 */
	public ImageLoader() {
	}
	
	public ImageLoader(Handler handler, String auth_header_data, ApplicationContext applicationContext) {
		handler_ = handler;
		auth_header_data_ = auth_header_data;
		this.applicationContext = applicationContext;
	}
	
	public void setHandler(Handler handler, String auth_header_data, ApplicationContext applicationContext) {
		handler_ = handler;
		auth_header_data_ = auth_header_data;
		this.applicationContext = applicationContext;
	}
	
	@Override
    protected Drawable doInBackground(String... arg) {
		Drawable result = null;
		InputStream input = null;
		url_ = arg[0];

		try {
			DefaultHttpClient httpClient = applicationContext.getHttpClient();
			HttpGet httpget = new HttpGet( url_ );
			
			if ( Debuggable.is() ) {
				Log.v("payments","ImageLoader: " + url_);
			}
			
			if ( auth_header_data_ != null && auth_header_data_.trim().length() > 0 ) {
				httpget.setHeader("Authorization", auth_header_data_);
			}
			
			// The stored file's modification time becomes the date the server compares against.
			if ( HttpCache.getInstance().cached(url_) ) {
				Date lastmod = HttpCache.getInstance().lastModified(url_);
				if ( lastmod != null ) {
					String s_lastmod = DateUtils.formatDate(lastmod,"EEE, dd MMM yyyy HH:mm:ss zzz");
					httpget.addHeader("If-Modified-Since", s_lastmod);
				}
			}			
			
			HttpResponse response = httpClient.execute(httpget);
			int responseCode = response.getStatusLine().getStatusCode();
			
			HttpEntity entity = response.getEntity();
			// The whole body is buffered first so the same bytes can be written to the cache and
			// also decoded; set consumes one copy, and a fresh stream feeds the decoder.
			if ( responseCode==200 && (entity != null) ) {
				input = entity.getContent();
			    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();	
			    
			    int bufferSize = 1024;
			    byte[] buffer = new byte[bufferSize];	
			    int len = 0;
			    while ((len = input.read(buffer)) != -1) {
			        byteBuffer.write(buffer, 0, len);
			    }
			    
			    HttpCache.getInstance().set(url_, new ByteArrayInputStream(byteBuffer.toByteArray()));
			    result = Drawable.createFromStream(new ByteArrayInputStream(byteBuffer.toByteArray()), "src");
			}	
			// A 304 means the stored copy is still current; get returns null when the file cannot
			// be opened, which leaves the result null.
			if ( responseCode == 304 && HttpCache.getInstance().cached(url_) ) {			
				input = HttpCache.getInstance().get(url_);
				if ( input != null ) {
					result = Drawable.createFromStream(input, "src");
				}
			}	
		} catch(Exception e) {
			// The message is a string resource looked up by name at run time; the image stays null
			// and the handler gets this text.
			error_ = applicationContext.getString(applicationContext.getResources().getIdentifier("error_server_not_available", "string", applicationContext.getPackageName()));
			if ( Debuggable.is() ) {
				Log.v("payments","Exception(ImageLoader): " + e.toString() + "(" + url_ + ")");
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					if ( Debuggable.is() ) {
						Log.v("payments","JSONLoader: cannot close stream");
					}
				}
			}
		}

        return result;
    }
	
    @Override
    protected void onPostExecute(Drawable result) {
    	// Runs on the UI thread after doInBackground; a loader built with the empty constructor
    	// and given no handler drops its result.
    	if ( handler_ != null ) {
    		handler_.requestFinished(result, url_, error_);
    	}
    }  
    
    private Handler handler_;
    private String error_;
    private String auth_header_data_;
    private ApplicationContext applicationContext;
    private String url_;
}

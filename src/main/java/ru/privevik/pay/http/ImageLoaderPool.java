/*
 * Feeds image requests to ImageLoader one at a time, queuing them in three parallel vectors where
 * index i holds one request's handler id, URL and handler. The head of the queue is the request
 * being loaded. When its wrapped callback fires, that entry is dropped and the next head is
 * started. URLs that loaded once are remembered in finished_ and are not queued again until clear
 * is called.
 */
package ru.privevik.pay.http;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import ru.privevik.pay.application.ApplicationContext;

public class ImageLoaderPool {
	private class Handler implements ImageLoader.Handler {   
        private ImageLoader.Handler handler_;
        
		public Handler(ImageLoader.Handler handler) {
	        handler_ = handler;
        }

		@Override
		public void requestFinished(Drawable output, String url, String error) {
			// The queue head is treated as the finished task. Its URL is recorded when an image
			// came back, so a failed one can be asked for again, and that entry is removed from
			// all three lists before the caller is notified.
			if ( !ids_.isEmpty() && !tasks_urls_.isEmpty() && !tasks_handlers_.isEmpty() ) {
				if (output != null)
					finished_.putIfAbsent(tasks_urls_.get(0), 0);
				ids_.remove(0);	
				tasks_urls_.remove(0);
				tasks_handlers_.remove(0);
	
				handler_.requestFinished(output, url, error);
				
				// Passes true so the new head starts at once instead of waiting on the current
				// loader's status.
				execute(true);
			}
		}

		@Override
		public int getId() {
			return handler_.hashCode();
		}
    }
	
	public String getAuthHeaderData() {
        return auth_header_data_;
    }
	
	public void setAuthHeaderData(String auth_header_data) {
        auth_header_data_ = auth_header_data;
    }

	public ImageLoaderPool(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
	
	public void init(String auth_header_data, ApplicationContext applicationContext) {
		auth_header_data_ = auth_header_data;
		this.applicationContext = applicationContext;
	}
	
	public void clear() {
		finished_.clear();
	}
	
	/**
	 * A handler that is already waiting, but is not the one being loaded, has its URL replaced
	 * instead of getting a second entry. For example, if id 7 waits at index 2 with url1,
	 * addTask(url2, h7) keeps the queue length and puts url2 at index 2.
	 */
	public void addTask(String url, ImageLoader.Handler handler) {
		if ( !finished_.containsKey(url) ) {
			int index = ids_.indexOf(handler.getId());
			if ( index >= 0 && current_id_ != handler.getId() ) {
				tasks_urls_.set(index, url);
				tasks_handlers_.set(index, handler);	
			} else {
				ids_.add(handler.getId());
				tasks_urls_.add(url);
				tasks_handlers_.add(handler);
			}
		
			execute(false);
		}
	}
	
	private void execute(boolean force_running) {
		if ( !tasks_urls_.isEmpty() && !tasks_handlers_.isEmpty() ) {
			String url = tasks_urls_.get(0);
			ImageLoader.Handler handler = tasks_handlers_.get(0);
			current_id_ = handler.getId();
			// The first call starts a loader; after that a new one starts only when forced or when
			// the previous task has finished, so a call made while a download runs only queues.
			if ( loader_ == null ) {
				loader_ = new ImageLoader(new Handler(handler), auth_header_data_, applicationContext);
				loader_.execute(url);
			}

			if ( force_running || loader_.getStatus() == AsyncTask.Status.FINISHED ) {
				loader_ = new ImageLoader(new Handler(handler), auth_header_data_, applicationContext);
				loader_.execute(url);
			}
		}
	}
	
	private ConcurrentHashMap<String,Integer> finished_ = new ConcurrentHashMap<String,Integer>();
	
	private Vector<Integer> ids_ = new Vector<Integer>();
	private Vector<String> tasks_urls_ = new Vector<String>();
    private Vector<ImageLoader.Handler> tasks_handlers_ = new Vector<ImageLoader.Handler>();
    private ImageLoader loader_;  	
    private static ImageLoaderPool instance_;
    private int current_id_ = 0;
    private String auth_header_data_;
    
    private ApplicationContext applicationContext;
}

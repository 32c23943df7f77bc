package com.cinema.draw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cinema.helper.Alert;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class HallschemeView extends WebView {
	private Activity activity_ = null;
	 private OnSeatSelectedListener onSeatSelectedListener_;
	    
	// список выбранных(зарезервированных) мест
	private List<Integer> selected_seats_ids_ = new Vector<Integer>(); 
   // список цен и цветов по типам мест
	HashMap<String, String> legend_prices_colors_;

	// конструктор
	public HallschemeView(Context context, AttributeSet attr_set) {
		super(context, attr_set);
		 // JavaScript has to be on so the hall scheme page can call the interface registered under
		 // the name "Android", e.g. Android.select(id).
		 getSettings().setJavaScriptEnabled(true);
	     addJavascriptInterface(new JavaScriptInterface(), "Android");
	 }
	 
	public void init(Activity activity, String data,HashMap<String, String> legend_prices_colors, OnSeatSelectedListener listener){
		activity_ = activity;
		onSeatSelectedListener_ = listener;
		legend_prices_colors_ = legend_prices_colors;
		 
		// Given as text with no base URL: the page's colours hold '#', which loadData would read
		// as the start of a URL fragment.
		loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		// Alpha 00 makes the view fully transparent, so the layout behind it shows through.
		setBackgroundColor(Color.parseColor("#00000000"));
		getSettings().setBuiltInZoomControls(true);
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
	}

	public interface OnSeatSelectedListener {
		public void seatSelected(Integer id, boolean selected);
		public boolean seatCanBeSelected();
		public String getSeatInfo(Integer id);
		public void setSeatsInfo(String info);
	}	
	
	/**
	 * Интерфейс, вызываемый из JavaScript HTML страницы схемы зала. При выборе места
	 * вызывается runOnUiThread(new SeatSelected(..));
	 */
	public class JavaScriptInterface {
		 // переключение выбора места
		@JavascriptInterface
		public void select(String s_id) {
			// An id that cannot be parsed stays 0. Zero means "no seat": the list is left
			// unchanged and SeatSelected does not notify the listener.
			Integer id = 0;
			boolean selected = false;
			
			try {id = Integer.parseInt(s_id);}
			catch(Exception e) {}

			if (id != 0) {
				if (selected_seats_ids_.contains(id)) {
					selected = false;
					// id is an Integer, so this calls remove(Object) and removes that seat id, not
					// the element at that index.
					selected_seats_ids_.remove(id);
				} else {
					selected = true;
					selected_seats_ids_.add(id);
				}
			}
			if (activity_ != null) {
				// The page calls in on the WebView's JavaScript thread, so the listener is
				// notified on the UI thread instead.
				activity_.runOnUiThread(new SeatSelected(id, selected));
			}
		}
		
		
		/**
		 * Проверяет, можно ли выбрать место; выкидывает в диалог alert - если мест больше
		 * разрешенного
		 */
		@JavascriptInterface
		public boolean canSelect(String s_id) {
    		boolean can_select = true;

    		if (onSeatSelectedListener_ == null) {
    			can_select = true;
    		}
    		else {
    			can_select = onSeatSelectedListener_.seatCanBeSelected();

    			if (can_select == false) {
    				Integer id = 0;

    				try { id = Integer.parseInt(s_id); }

    				catch(Exception e) {}

    				// The alert is shown only for a seat that is not already selected. The method
    				// returns false in both cases.
    				if (!selected_seats_ids_.contains(id)) { // если мест больше нужного
    					// The page calls in on the JavaScript bridge thread: the dialog is shown on
    					// the UI thread.
    					new Handler(Looper.getMainLooper()).post( new Runnable() {
    						@Override
    						public void run() {
    							Alert.showDialog(activity_, "Можно забронировать не более 5 мест.", false);
    						}
    					});
    				}
    			}
    		}
			return can_select;
		}
		
		
		
		/**
		 * Проверка - было ли место выбрано
		 */
		@JavascriptInterface
		public boolean selected(String s_id) {
			Integer id = 0;
			
			try {
				id = Integer.parseInt(s_id);
			}
			catch(Exception e) {
				
			}
			
			// Ids that fail to parse become 0, which is never added to the list, so they read as
			// not selected.
			return selected_seats_ids_.contains(id);
		}
	}
	
	/**
	 * Сообщает слушателю о выборе или отмене выбора места
	 */
	public class SeatSelected implements Runnable {
		private Integer id_ = 0;
		private boolean selected_ = false;
	
		public SeatSelected(Integer id, boolean selected) {
			id_ = id;
			selected_ = selected;
		}
		
		@Override
		public void run() {
			if (id_ != 0){
				if (onSeatSelectedListener_ != null){
					onSeatSelectedListener_.seatSelected(id_, selected_);
				}
			}
		}
	}
}

/*
 * Runs the payment-method step of a cinema reservation. onStart reads the caller's extras (service
 * id, entered field values, reservation id, and a repeated payment type and phone) and requests
 * the service description as JSON. JSONHandler.requestFinished then builds the screen, reads the
 * sum limits for each method, decides which of the mobile and card methods the sum allows, and
 * preselects one. initMethodRadio, initPaymentDetails and phone_text_watcher keep the radios, the
 * fee text and the confirm button in step. Confirm runs submitForm, which stores a PaymentForm
 * with its inputs and properties, links it to the reservation, starts CinemaService and opens the
 * details screen; back and menu actions cancel the reservation through cancelReservation.
 */
package com.cinema;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cinema.db.Reservation;
import com.cinema.db.ReservationDatabaseHelper;
import com.cinema.helper.Alert;
import com.cinema.http.DELETERequest;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.utils.Debuggable;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zenlaro.FirstScreen;
import ru.zenlaro.R;
import ru.privevik.pay.application.ApplicationContext;
import ru.privevik.pay.forms.db.PaymentForm;
import ru.privevik.pay.forms.db.ServiceProperty;
import ru.privevik.pay.forms.db.UserInput;
import ru.privevik.pay.forms.xml.PaymentTypesDetails;
import ru.privevik.pay.http.HttpCache;
import ru.privevik.pay.http.ImageLoader;
import ru.privevik.pay.http.JSONLoader;

/**
 * Holds all screen state in fields. requestFinished must set details_, the has_* and *_available_
 * flags, phone_ and card_ before initMethodRadio and initPaymentDetails read them. submitForm
 * reads payment_type_ and the maps.
 */
public class PaymentFormMethodActivity extends OrmLiteBaseActivity<ReservationDatabaseHelper> {

    public static final String PAYMENT__FORM__ID = "payment_form_id";
    /**
     * The selected method type. initPaymentDetails and requestFinished set it, and submitForm uses
     * it to pick phone_ or card_. While it is still 0, submitForm uses an empty method map.
     */
    private int payment_type_;
    private int service_id_;
    /**
     * The first record of the service response. submitForm saves every entry of it as a
     * ServiceProperty.
     */
    private HashMap<String, String> properties_;
    /**
     * Maps each field id to the value the user entered. The entry under sum_input_name_ is the
     * payment sum.
     */
    private HashMap<String, String> values_;
    /**
     * The paymentMethods entry whose paymentType is mobile, flattened to strings (feeAmount,
     * feePercent and so on). It stays null when the service offers no such method.
     */
    private HashMap<String, String> phone_;
    private HashMap<String, String> card_;
    /**
     * May be null. In that case submitForm stores an empty show value for each field.
     */
    private HashMap<String, String> showValues_;
    private HashMap<String, String> fieldNames_;
    /**
     * submitForm creates one UserInput per id, in this order.
     */
    private ArrayList<String> fieldIds_;
    private PaymentTypesDetails details_;
    private ApplicationContext applicationContext;
	/**
	 * A value of 0 means no repeated payment type was passed. Any other value overrides the saved
	 * preference in requestFinished.
	 */
	private int repeatedPaymentType = 0;
	private String repeatedPhoneNumber;
    private String sum_input_name_ = "";
    /**
     * The field id whose value becomes the form's clientIdField. When the caller gives none,
     * onStart fills it with a phone number instead.
     */
    private String clientFieldId = null;
	private Button btn_confirm_;
	private String title_ = "";
	private String description_ = "";
	private String client_id_field_value_ = "";
	private int cinemaId;
	/**
	 * The has_* flags record that the service offers a method. The *_available_ flags record that
	 * the sum fits that method's limits. initMethodRadio and getPreferablePaymentType read both
	 * kinds.
	 */
	private boolean has_phone_method_ = false;
	private boolean has_card_method_ = false;
	private boolean phone_method_available_ = false;
	private boolean card_method_available_ = false;
	/**
	 * Set only in submitForm: the bare sum, and the sum plus the rounded commission.
	 */
	private double price_ = 0;
	private double price_total_ = 0;
	private String normal_logo_url;
    /**
     * Stays -1 until onStart reads the extras. Bundle.getInt yields 0 when the key is absent.
     */
    private Integer reservationId = -1;

    @Override
    protected void onStart() {
          super.onStart();

        // The extras are read in onStart rather than onCreate. They are therefore re-read, and the
        // service re-requested, each time the activity becomes visible again.
        final Bundle b = getIntent().getExtras(); 
		if(b != null) {
			service_id_ = b.getInt("service_id");
			sum_input_name_ = b.getString("sum_input_name");
			client_id_field_value_ = b.getString("client_id_field_value");
			clientFieldId = b.getString("clientIdField");
			// Unchecked casts of serialized extras. Bundle.get returns null for a missing key.
			fieldIds_ = (ArrayList<String>)b.get("input_field_ids");
			values_ = (HashMap<String, String>)b.get("input_values");
			showValues_ = (HashMap<String, String>)b.get("input_show_values");
			fieldNames_ = (HashMap<String, String>)b.get("input_field_names");
			repeatedPaymentType = b.getInt("paymentType");
			repeatedPhoneNumber = b.getString("phoneNumber");
			
			cinemaId =  b.getInt("com.cinema.id"); 
            normal_logo_url = b.getString("poster");
            reservationId = b.getInt("reservationId");

            // Without a client id field from the caller, the phone number stands in for it.
            if(clientFieldId == null)
                clientFieldId = (repeatedPhoneNumber != null && repeatedPhoneNumber.trim().length() > 0)? repeatedPhoneNumber :
                    ConfirmTicketsActivity.getPreferablePhoneNumber(this);
		}
		
        // The response is delivered to JSONHandler.requestFinished, which replaces the loading
        // layout.
        final JSONLoader request = new JSONLoader(getResources().getString(R.string.payments_service_url), getResources().getString(R.string.payments_cookie_domain), new JSONHandler(), (ApplicationContext)getApplication(), getResources().getString(R.string.payments_auth_header_data));
        // With no positive service id, no request is sent and the loading layout stays on screen.
        if(service_id_ > 0)
            request.execute(new String[] {"services/" + service_id_});        
    }

	@Override
	public void onRestart() {
		super.onRestart();
		// applicationContext is set in onCreate, which always runs before onRestart and onResume.
		// Clearing the pool drops pending image tasks before loadImage queues new ones.
		applicationContext.getImageLoaderPoolInstance().clear(); 
	}
	

	@Override
	public void onResume() {
		super.onResume();
		applicationContext.getImageLoaderPoolInstance().clear(); 
	}	
		
        
    @Override
    public void onCreate(Bundle b) {
    	super.onCreate(b);
    	// A placeholder until requestFinished sets the payment_method layout.
    	setContentView(R.layout.loading);
    	applicationContext = (ApplicationContext)getApplication();
    }
    
    @Override
    public void setTitle(CharSequence title) {
    	// Stores the title for submitForm, which saves it as the service name, and writes it into
    	// the layout's title view. super.setTitle is not called, so the window title is left as it
    	// was.
    	title_ = (String)title;
    	final TextView title_view = (TextView)findViewById(R.id.title);     	
    	if(title_view != null) {
    		title_view.setText(title);
		}
    }
    

    /**
     * Shows one method row. When that method's *_available_ flag is set, clicks on the row or its
     * radio select it, and the method is selected at once through initPaymentDetails. Because each
     * available row selects itself, the row set up last ends up selected. Otherwise the row is
     * greyed out, its radio disabled, its summary hidden, and the percent text shows the method's
     * min and max limits with no decimals. Callers pass only maps with a non-null paymentType.
     */
    private void initMethodRadio(int layout_id, int radio_id, int textview_id, int textview_percent_id, int summary_layout_id, final HashMap<String, String> method) 
    {
        final LinearLayout layout = (LinearLayout) findViewById(layout_id);
    	final RadioButton radio = (RadioButton) findViewById(radio_id);
    	boolean available = false;
    	String not_avail_message = "";
    	
    	if(Integer.parseInt(method.get("paymentType")) == PaymentForm.PAYMENT_TYPE_MOBILE) {
    		if(phone_method_available_) {   //check min/max phone limits
    			available = true;
    		} else {
    			not_avail_message = String.format("Доступно только при сумме платежа от %.0f до %.0f рублей", details_.phone_min_, details_.phone_max_);
    		}
    	} else if(Integer.parseInt(method.get("paymentType")) == PaymentForm.PAYMENT_TYPE_CARD) {
    		if(card_method_available_) {   //check min/max card limits
    			available = true;
    		} else {
    			not_avail_message = String.format("Доступно только при сумме платежа от %.0f до %.0f рублей", details_.card_min_, details_.card_max_);
    		}
    	}
	    

        // Listening to button event
        final View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(final View view) {
            	initPaymentDetails(method);
            }
        };
    	
        if(layout != null) {
        	layout.setVisibility(View.VISIBLE);
        }
        
	    if(available) {
	        // Listening to layout event
	        if(layout != null) {
	        	layout.setOnClickListener(listener);
	        }
	
	    	// Listening to radio button
	    	if(radio != null) {
	    		radio.setOnClickListener(listener);
	    	}
            // Selects the method straight away, which updates the fee text, the radios and
            // payment_type_.
            initPaymentDetails(method);
	    } else {	    	
	    	if(layout != null) {
	    		layout.setEnabled(false);
	    	}
	    	
	        if(radio != null) {
	        	radio.setEnabled(false);
	        }

	        final TextView payment_type_text = (TextView)findViewById(textview_id);
	        if(payment_type_text != null) {
	        	payment_type_text.setTextColor(Color.parseColor("#999999"));
	        }
	        
	        final TextView payment_percent_text = (TextView)findViewById(textview_percent_id);
	        if(payment_percent_text != null) {
	        	payment_percent_text.setTextColor(Color.parseColor("#acacac"));
	        	payment_percent_text.setText(not_avail_message);
	        }
	        
	        final LinearLayout summary_layout = (LinearLayout) findViewById(summary_layout_id);
	    	if(summary_layout != null) {
	    		summary_layout.setVisibility(View.GONE);
	    	}
	    }
    }
    
    /**
     * Selects a method and shows its fee. The commission is sum * feePercent / 100 + feeAmount,
     * rounded to cents. For example, sum 350, feePercent 2.5 and feeAmount 10 give 8.75 + 10 =
     * 18.75, and the total 368.75 shows as "369" under %.0f. The mobile branch also wires phone
     * validation. The card branch removes that validation and enables confirm.
     */
    private void initPaymentDetails(final HashMap<String, String> method) {
        double feeAmount = 0;
        double feePercent = 0;
        double sum = 0;
        
        // The order matters: sum is parsed last. If either fee fails to parse, sum stays 0 as
        // well, so both the commission and the total show 0.
        try {
        	feeAmount = Double.parseDouble(method.get("feeAmount"));
        	feePercent = Double.parseDouble(method.get("feePercent"));    	        	
        	sum = Double.parseDouble(values_.get(sum_input_name_));    	
        } catch (Exception e) {
        	//no commission if anything cannot be parsed
        	feeAmount = 0;
        	feePercent = 0;
        }
    	
        double commission = sum * feePercent / 100 + feeAmount; //round commission to cents (2 digits after point)
        // Rounds to two decimals by scaling. For example, 7.125 becomes 712.5, which rounds to 713
        // and gives 7.13.
        commission = Math.round(commission * 100) / 100.0;
        

        //share strings among layouts
        final LinearLayout additional_layout = (LinearLayout) findViewById(R.id.payment_type_phone_additional_layout);
        final EditText phone_number = (EditText) findViewById(R.id.payment_phone_number);
        // Both views are needed by the mobile branch. Without them, neither the selection nor
        // payment_type_ changes.
        if(additional_layout == null || phone_number == null) {
        	return;
        }

        if(Integer.parseInt(method.get("paymentType")) == PaymentForm.PAYMENT_TYPE_MOBILE) {
        	payment_type_ = PaymentForm.PAYMENT_TYPE_MOBILE;
        	additional_layout.setVisibility(View.VISIBLE);
        	
        	// The watcher must be attached before setText so that filling the number triggers
        	// validation. The card branch detaches it again.
        	phone_number.addTextChangedListener(phone_text_watcher);
            //if repeated payment, use its phone number
            phone_number.setText((repeatedPhoneNumber != null && repeatedPhoneNumber.trim().length() > 0)? repeatedPhoneNumber : ConfirmTicketsActivity.getPreferablePhoneNumber(this));
            // Re-runs the check directly. The arguments are ignored because the watcher reads the
            // field itself.
            phone_text_watcher.onTextChanged("", 0, 0, 0);

            final RadioButton radio_phone = (RadioButton) findViewById(R.id.payment_type_phone_radio);
        	final RadioButton radio_card = (RadioButton) findViewById(R.id.payment_type_card_radio);
        	if(radio_phone != null) {
        		radio_phone.setChecked(true);        		
        	}        	
        	if(radio_card != null) {
        		radio_card.setChecked(false);
        	}
        	
            final TextView payment_percent = (TextView)findViewById(R.id.payment_type_phone_text_percent);
        	if(payment_percent != null) {
            	payment_percent.setText("Комиссия: " + String.format("%.2f", commission) + " руб.");
        	}

            final TextView payment_sum_to_pay = (TextView)findViewById(R.id.payment_type_phone_sum);
        	if(payment_sum_to_pay != null) {
        		// The total is rounded to whole rubles, while the commission above keeps two
        		// decimals.
        		payment_sum_to_pay.setText(String.format("%.0f", commission + sum) + " руб.");
        	}
    		
        	final TextView payment_sum_to_pay_text = (TextView)findViewById(R.id.payment_type_phone_sum_text);
        	if(payment_sum_to_pay_text != null) {
        		payment_sum_to_pay_text.setText(R.string.payment_total_to_pay);
        	}
        	

        	// The divider is shown only when the service offers both methods.
        	if(has_card_method_) {
                final ImageView dividerView = (ImageView)findViewById(R.id.payment_type_phone_divider);
                if(dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
        	}
        	

        } else if(Integer.parseInt(method.get("paymentType")) == PaymentForm.PAYMENT_TYPE_CARD)  {  //card
        	payment_type_ = PaymentForm.PAYMENT_TYPE_CARD;
        	additional_layout.setVisibility(View.GONE);
        	if(has_phone_method_) {
                final ImageView dividerView = (ImageView)findViewById(R.id.payment_type_phone_divider);
                if(dividerView != null) {
                	dividerView.setVisibility(View.VISIBLE);
                }
        	}
        	
        	// Detaching the watcher and clearing the error keeps the phone check from affecting
        	// card payments.
        	phone_number.removeTextChangedListener(phone_text_watcher);
        	phone_number.setError(null);
        	
        	final RadioButton radio_phone = (RadioButton) findViewById(R.id.payment_type_phone_radio);
        	final RadioButton radio_card = (RadioButton) findViewById(R.id.payment_type_card_radio);
        	if(radio_phone != null) {
        		radio_phone.setChecked(false);        		
        	}        	
        	if(radio_card != null) {
        		radio_card.setChecked(true);
        	}
        	
            final TextView payment_percent = (TextView)findViewById(R.id.payment_type_card_text_percent);
        	if(payment_percent != null) {
            	payment_percent.setText("Комиссия: " + String.format("%.2f", commission) + " руб.");
        	}
        	
            final TextView payment_sum_to_pay = (TextView)findViewById(R.id.payment_type_card_sum);
        	if(payment_sum_to_pay != null) {
        		payment_sum_to_pay.setText(String.format("%.0f", commission + sum) + " руб.");
        	}
        	
        	final TextView payment_sum_to_pay_text = (TextView)findViewById(R.id.payment_type_card_sum_text);
        	if(payment_sum_to_pay_text != null) {
        		payment_sum_to_pay_text.setText(R.string.payment_total_to_pay);        		
        	}
        	
        	// Card needs no further input, so confirm is enabled as soon as card is selected.
        	if(btn_confirm_ != null) {
        		btn_confirm_.setEnabled(true);
        	}
        }
    }
    
    /**
     * If the url is already in HttpCache, the image is decoded from it at once. Whenever the url
     * is non-blank, a loader task is queued too, and its ImageHandler sets the image again when it
     * finishes.
     */
    private void loadImage(int view_id, final String url) {
        final ImageView title_logo_image = (ImageView)findViewById(view_id);
        if (url != null && url.trim().length() > 0 && title_logo_image != null && HttpCache.getInstance().cached(url)) {
        	InputStream inputStream = null;
	        	try{
	        		inputStream = HttpCache.getInstance().get(url);
	        		if(inputStream != null) {
	        			title_logo_image.setImageDrawable(Drawable.createFromStream(inputStream, "src"));
	        		}
	        	}catch(final Exception e){  
	        		if(Debuggable.is())
	        			Log.v("payments", "Exception - PaymentFormMethodActivity - loadImage: " + e.getMessage());
	        	}finally{
	        		// The cached stream is closed whether or not decoding succeeded. A close
	        		// failure is only logged.
	        		try{
	        			if(inputStream != null){
	        				inputStream.close();
	        			}
					}catch(final IOException e){
						if(Debuggable.is())
							Log.v("payments", "PaymentFormMethodActivity: cannot close stream " + e.getMessage());
					}
	        	}
        }

        if(url != null && url.trim().length() > 0) {
	        applicationContext.getImageLoaderPoolInstance().addTask(
	        		url, new ImageHandler(title_logo_image, url));
		}
    } 
    
    /**
     * Tags the view with the url it is loading. requestFinished applies an image only while the
     * tag still matches, so a late result for an earlier url cannot overwrite a newer one. getId
     * is the hash code of its ImageView.
     */
    private class ImageHandler implements ImageLoader.Handler {
    	private ImageView iv_;
    	
    	public ImageHandler(final ImageView iv, final String url) {
    		iv_ = iv;
    		iv_.setTag(url);
    	}

		public void requestFinished(final Drawable image, final String url, final String error) {
			if(image != null && iv_.getTag().equals(url)) {
				iv_.setImageDrawable(image);
			}
			
			if(error != null && error.equals("") == false) {
			}
		}

		@Override
		public int getId() {
			return iv_.hashCode();
		}		 
    }        
    
    /**
     * Receives the service description and builds the whole payment screen from its first record.
     */
    private class JSONHandler implements JSONLoader.Handler {

		public void requestFinished(final List<HashMap<String, String>> output, final String error) {
			// On an error or empty output, a dialog is shown and the loading layout stays.
			if(error != null && error.equals("") == false) {
				Alert.showDialog(PaymentFormMethodActivity.this, error);
				return;
			}

			if(output.size() == 0) {
              Alert.showDialog(PaymentFormMethodActivity.this, getString(R.string.error_payment_not_available));
			  return;
			}
		    
			// Every findViewById below refers to the payment_method layout set here.
			setContentView(R.layout.payment_method);

			
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			properties_ = output.get(0);
			// The overall sumMin and sumMax seed details_. The loop below adds per-method min and
			// max values.
			details_ = new PaymentTypesDetails(Double.valueOf(Double.parseDouble(properties_.get("sumMin"))),
										   Double.valueOf(Double.parseDouble(properties_.get("sumMax"))));
			
            JSONArray jsonarr;
			// If any entry fails to parse, the loop stops and the limits it had not reached keep
			// their earlier values. The availability checks below treat a missing limit as no
			// limit.
			try {
				jsonarr = new JSONArray(output.get(0).get("paymentMethods"));
				final int lim = jsonarr.length();
	            for(int i = 0; i < lim; ++i){
	                final JSONObject jsonObject = jsonarr.getJSONObject(i);
	                final Integer paymentType = Integer.parseInt(jsonObject.get("paymentType").toString());
	                if(paymentType == PaymentForm.PAYMENT_TYPE_MOBILE) {
	                	details_.phone_min_ = Double.parseDouble(jsonObject.get("min").toString());
	                	details_.phone_max_ = Double.parseDouble(jsonObject.get("max").toString());   	
	                } else if(paymentType == PaymentForm.PAYMENT_TYPE_CARD) {
	                	details_.card_min_ = Double.parseDouble(jsonObject.get("min").toString());
	                	details_.card_max_ = Double.parseDouble(jsonObject.get("max").toString());   
	                }
	            }
			} catch (Exception e) {
				if(Debuggable.is())
					Log.v("payments", "Exception (PaymentFormMethodActivity): " + e.toString()); 
			}

			if(Debuggable.is())
				Log.v("payments", "Limits: " + details_.toString()); 
            	
    		// Confirm stays disabled until a method selection or a valid phone number enables it.
    		btn_confirm_ = (Button) findViewById(R.id.paymentConfirm);
    		if(btn_confirm_ != null) {
    			btn_confirm_.setEnabled(false);
    		}

    	    setTitle(properties_.get("name"));
    	    final TextView service_short_descr = (TextView)findViewById(R.id.description);     	
    	    if(service_short_descr != null && properties_.get("shortDescription") != null) {
    	    	description_ = properties_.get("shortDescription");
                service_short_descr.setText(description_);
    	    }
    		
    	    // Shows the reservation's cinema, movie and date, looked up by reservationId. If there
    	    // is no match, a non-cancellable dialog is shown whose close button opens FirstScreen.
    	    // The rest of the setup still runs behind it.
    	    try {
                final Dao<Reservation, Integer> reservedDao = getHelperInternal(PaymentFormMethodActivity.this).getReservationDAO();
    			final List<Reservation> reservations = reservedDao.query(reservedDao.queryBuilder().where().eq("reservationId", reservationId).prepare());
    			if(reservations == null || reservations.size() == 0) {
    				if(Debuggable.is())
    					Log.v("PaymentFormMethodActivity", "Cannot find reservation info");
    				
                    AlertDialog.Builder builder = new AlertDialog.Builder(PaymentFormMethodActivity.this);
                    builder.setTitle(getResources().getString(R.string.error_dialog_caption))
                    .setMessage(getResources().getString(R.string.error_payment_not_available))
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.close_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();

                                    Intent intent = new Intent(PaymentFormMethodActivity.this, FirstScreen.class);
                                    startActivity(intent);  
                                }
                            }
                    );

                    final AlertDialog alert = builder.create();
                    alert.show();    				
    			} else {
    				// Only the first matching reservation is used.
    				final Reservation reservation = reservations.get(0);
    	    		final TextView cinemaTitle = (TextView)findViewById(R.id.cinemaTitlePMethod);
    	    		if(cinemaTitle != null) {
            			cinemaTitle.setText(reservation.getCinemaName());
            		}
    	    		final TextView movieTitle = (TextView)findViewById(R.id.movieTitlePMethod);
    	    		if(movieTitle != null) {
            			movieTitle.setText(reservation.getMovieTitle());
    	    		}
    	    		final TextView movieDate = (TextView)findViewById(R.id.movieDate);
    	    		if(movieDate != null) {
            			movieDate.setText(reservation.getDateString());
    	    		}
    			}
    		    
    		} catch (SQLException e) {
              if(Debuggable.is()) {
                 Log.v("PaymentFormMethodActivity", "tiles initialisation", e); //NON-NLS          	  
              } 
    		 }
    	    	
    	    	final TextView client_id_field_name = (TextView)findViewById(R.id.client_id_field_name);     	
    	    	if(client_id_field_name != null) {
    	    		// The label and value are shown only when fieldNames_ has a name for
    	    		// clientFieldId. Otherwise both are hidden.
    	    		if(fieldNames_.get(clientFieldId) != null) {
    	    			client_id_field_name.setText(fieldNames_.get(clientFieldId) + ":"); 
    	    		} else {
    	    			client_id_field_name.setVisibility(View.GONE);
    	    		}
            	}
    	    	final TextView client_id_field_value = (TextView)findViewById(R.id.client_id_field_value);     	
    	    	if(client_id_field_value != null) {
    	    		if(fieldNames_.get(clientFieldId) != null) {
    	    			client_id_field_value.setText(client_id_field_value_);  
    	    		} else {
    	    			client_id_field_value.setVisibility(View.GONE);
    	    		}
            	}
    	    	
    	    	final TextView payment_sum_title = (TextView)findViewById(R.id.payment_sum_title);
    	    	payment_sum_title.setText("Сумма:");

    	    	final TextView payment_sum = (TextView)findViewById(R.id.payment_sum);     	
    	    	if(payment_sum != null && values_.get(sum_input_name_) != null) {
    	    		payment_sum.setText(values_.get(sum_input_name_) + " руб."); 
            	}
    	    	
            	// The agreement text opens LicenseActivity with two boolean extras.
            	final TextView service_agreement = (TextView)findViewById(R.id.service_agreement);     	
        	    if(service_agreement != null) {
        	    	service_agreement.setOnClickListener(new View.OnClickListener() {  
        	            public void onClick(final View arg0) {                                   
        					final Intent intent = new Intent(PaymentFormMethodActivity.this, LicenseActivity.class);
        					intent.putExtra("com.cinema.settings", true);
        					intent.putExtra("com.cinema.ruru", true);
        					startActivity(intent);		             
        	            }
        	        });
        	    }
        	    
            	// Flattens each paymentMethods object into a string map. obj.getString turns
            	// numbers into text such as "2.5", which initPaymentDetails parses back. If
            	// parsing fails, the list keeps the maps added so far. An empty list means no
            	// method rows are shown.
            	final List<HashMap<String, String>> methods = new Vector<HashMap<String, String>>();
				try {
					final JSONArray js_array = new JSONArray(properties_.get("paymentMethods"));
	            	final int lim = js_array.length();
	            	for(int i = 0; i < lim; i++) {
	            		final HashMap<String, String> map = new HashMap<String, String>();
	            		final JSONObject obj = js_array.getJSONObject(i);
	            		final JSONArray names = obj.names();
	            		final int lim2 = obj.length();
	            		for(int j = 0; j < lim2; j++) {
	            			final String key = names.optString(j);
	            			map.put(key, obj.getString(key));
	            		}
	            		methods.add(map);
	            	}
				} catch (Exception e) {
				}
            	
    	    	// All rows and the divider are hidden first. initMethodRadio then shows only the
    	    	// rows for methods the service offers.
    	    	final LinearLayout additional_layout = (LinearLayout)findViewById(R.id.payment_type_phone_additional_layout);

            	if(additional_layout != null) {
            		additional_layout.setVisibility(View.GONE);
            	}
           	
            	final LinearLayout phone_layout = (LinearLayout)findViewById(R.id.payment_type_phone_layout);
            	if(phone_layout != null) {
            		phone_layout.setVisibility(View.GONE);
            	}
            	
                final ImageView dividerView = (ImageView)findViewById(R.id.payment_type_phone_divider);
                if(dividerView != null) {
                	dividerView.setVisibility(View.GONE);
                }
                
            	final LinearLayout card_layout = (LinearLayout)findViewById(R.id.payment_type_card_layout);
            	if(card_layout != null) {
            		card_layout.setVisibility(View.GONE);
            	}
            	
	            // If the sum cannot be parsed, it stays 0.
	            double sum = 0;
    			try {	    			
					sum = Double.parseDouble(values_.get(sum_input_name_));
				} catch (Exception e) {}
    			
    	    	// Phone is available when the sum is 0 or a limit is missing. Otherwise the sum
    	    	// must fall in the inclusive range [min, max]. For example, with limits 10 to
    	    	// 5000, a sum of 350 is available and 6000 is not.
    	    	if(sum > 0 && details_.phone_min_ != null && details_.phone_max_ != null) {
    	    		if(sum >= details_.phone_min_ && sum <= details_.phone_max_) {
    	    			phone_method_available_ = true;    	    		
    	    		}
    	    	} else {
    	    		phone_method_available_ = true;
    	    	}
    	    	
    	    	// Card is available when a limit is missing. Otherwise the inclusive range applies
    	    	// even to a sum of 0, so 0 with a minimum of 1 leaves card unavailable.
    	    	if(details_.card_min_ == null || details_.card_max_ == null) {
    	    		card_method_available_ = true;
    	    	} else if(sum >= details_.card_min_ && sum <= details_.card_max_) {
    	    		card_method_available_ = true;    	    		
    	    	}
            	        	    	
    	    	// These flags must be set before the rows are initialised, because
    	    	// initPaymentDetails reads them to show the divider.
    	    	for(final HashMap<String, String> method : methods) {
    	    		if(method.get("paymentType") != null && Integer.parseInt(method.get("paymentType")) == PaymentForm.PAYMENT_TYPE_MOBILE) {
    	    			has_phone_method_ = true;
    	    		}

    	    		if(method.get("paymentType") != null && Integer.parseInt(method.get("paymentType")) == PaymentForm.PAYMENT_TYPE_CARD) {
    	    			has_card_method_ = true; 
    	    		}

    	    	}
   	    	
            	// Rows are set up in list order. Each available row selects itself, so the later
            	// one wins until the selection below.
            	for(final HashMap<String, String> method : methods) { 
            	   	if(method.get("paymentType") != null && Integer.parseInt(method.get("paymentType")) == PaymentForm.PAYMENT_TYPE_MOBILE) {
            	   		phone_ = method;
                    	initMethodRadio(R.id.payment_type_phone_layout, R.id.payment_type_phone_radio, 
                    	R.id.payment_type_phone_text, R.id.payment_type_phone_text_percent, R.id.payment_type_phone_summary_layout, phone_);  
            		}

            	   	if(method.get("paymentType") != null && Integer.parseInt(method.get("paymentType")) == PaymentForm.PAYMENT_TYPE_CARD) {
            	   		card_ = method;
            	    	initMethodRadio(R.id.payment_type_card_layout, R.id.payment_type_card_radio, 
            	    	R.id.payment_type_card_text, R.id.payment_type_card_text_percent, R.id.payment_type_card_summary_layout, card_);             		
            		}
            	}
            	
            	// Swaps a repeated type that the sum no longer allows. If neither method is
            	// available, mobile becomes card and then mobile again.
            	if(repeatedPaymentType != 0) {
            		if(phone_method_available_ == false && repeatedPaymentType == PaymentForm.PAYMENT_TYPE_MOBILE){
            			repeatedPaymentType = PaymentForm.PAYMENT_TYPE_CARD;
            		} 
            		
            		if(card_method_available_ == false && repeatedPaymentType == PaymentForm.PAYMENT_TYPE_CARD){
            			repeatedPaymentType = PaymentForm.PAYMENT_TYPE_MOBILE;
            		}            		
            	}            				
            	// getPreferablePaymentType reads the type saved by the last submit, with card as
            	// the default.
            	payment_type_ = (repeatedPaymentType != 0)? repeatedPaymentType : getPreferablePaymentType();  
            	//initial payment type selection - use repeated payment type or phone (if available) or card
            	if(phone_method_available_ && payment_type_ == PaymentForm.PAYMENT_TYPE_MOBILE || card_method_available_ == false){
            		// A card row set up after the phone row dropped the phone check; select phone
            		// again so that its check and the confirm button follow the number.
            		if(phone_ != null && phone_method_available_) {
            			initPaymentDetails(phone_);
            		}
            		additional_layout.setVisibility(View.VISIBLE);
                	final RadioButton radio_phone = (RadioButton) findViewById(R.id.payment_type_phone_radio);
                	if(radio_phone != null) {
                		radio_phone.setChecked(true);
                	}        	
                	
                	final RadioButton radio_card = (RadioButton) findViewById(R.id.payment_type_card_radio);
                	if(radio_card != null) {
                		radio_card.setChecked(false);
                	}                	
            	} else if(card_method_available_ && payment_type_ == PaymentForm.PAYMENT_TYPE_CARD || phone_method_available_ == false){    //card
            		additional_layout.setVisibility(View.GONE);
                	final RadioButton radio_phone = (RadioButton) findViewById(R.id.payment_type_phone_radio);
                	if(radio_phone != null) {
                		radio_phone.setChecked(false);
                	}        	
                	
                	final RadioButton radio_card = (RadioButton) findViewById(R.id.payment_type_card_radio);
                	if(radio_card != null) {
                		radio_card.setChecked(true);
                	} 

                	if(btn_confirm_ != null) {
                		btn_confirm_.setEnabled(true);
                	}
            	}
	            	
	            	// Loads the poster url passed in the extras into the service logo.
	            	loadImage(R.id.service_logo, normal_logo_url);	    
	        	    	    
	    		final Button back_button = (Button)findViewById(R.id.paymentBack);
		    	if(back_button != null) {
		    		back_button.setOnClickListener(new View.OnClickListener() {			        
		                public void onClick(final View arg0) {
		                    // Routes through onBackPressed, so the back button also cancels the
		                    // reservation.
		                    onBackPressed();			            
		                }
		            });
		    	}
	    		
	    		final Button confirm_button = (Button)findViewById(R.id.paymentConfirm);
		    	if(confirm_button != null) {
		    		confirm_button.setOnClickListener(new View.OnClickListener() {

						public void onClick(final View v) {
							// Disables confirm before submitting. Selecting a method or entering a
							// valid number can enable it again.
							v.setEnabled(false);
							submitForm();
						}

		            });
		    	}	    	
		}
		
		/**
		 * Does nothing for a blank error. Otherwise it shows a non-cancellable dialog whose close
		 * button opens FirstScreen.
		 */
		public void registrationRequired(final String error)
        {
            if(error != null && error.trim().length() > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentFormMethodActivity.this);
                builder.setTitle(getResources().getString(R.string.error_dialog_caption))
                        .setMessage(error)
                        .setCancelable(false)
                        .setNegativeButton(getResources().getString(R.string.close_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();

                                        Intent intent = new Intent(PaymentFormMethodActivity.this, FirstScreen.class);
                                        startActivity(intent);
                                    }
                                }
                        );

                final AlertDialog alert = builder.create();
                alert.show();
            }
        }

	}
       
   /**
    * Uses the same commission rule as initPaymentDetails, then stores a PaymentForm with one
    * UserInput per field id and one ServiceProperty per service property. It points the
    * reservation's paymentFormId at the form, starts CinemaService with the form id, and opens
    * ReservationDetailsActivity. Any exception is logged and stops the remaining steps, and rows
    * already written stay. The result is the form built so far, or null if the failure came before
    * its creation.
    */
   private PaymentForm submitForm() {
	   
	    HashMap<String, String> method;
        switch(payment_type_) {
            case PaymentForm.PAYMENT_TYPE_MOBILE:
            	method = phone_;
            	break;
            case PaymentForm.PAYMENT_TYPE_CARD:
            	method = card_;
            	break;
            // With an empty map, method.get returns null and the parse throws. Fees and sum then
            // stay 0, so price_ and price_total_ are 0.
            default:
            	method = new HashMap<String, String>();
        }
        
        double feeAmount = 0;
        double feePercent = 0;
        double sum = 0;
        
        try {
        	feeAmount = Double.parseDouble(method.get("feeAmount"));
        	feePercent = Double.parseDouble(method.get("feePercent"));    	        	
        	sum = Double.parseDouble(values_.get(sum_input_name_));    	
        } catch (Exception e) {
        	//no commission if anything cannot be parsed
        	feeAmount = 0;
        	feePercent = 0;
        }
        
        double commission = sum * feePercent / 100 + feeAmount; //round commission to cents (2 digits after point)
        commission = Math.round(commission * 100) / 100.0;

        // The prices are stored as text through string concatenation, so 350 is stored as "350.0".
        price_ = sum;
        price_total_ = sum + commission;


        PaymentForm pf = null;
		
	    try {
	    	final Integer serviceId = service_id_;
        	final Iterator<String> fieldIdIterator = fieldIds_.iterator();
            final Date paymentDate = new Date();           
            final Dao<PaymentForm, Integer> paymentDao = getHelperInternal(this).getPaymentFormDAO();
            pf = new PaymentForm();
            pf.setServiceName(title_);
            pf.setServiceShortName(description_);
            pf.setDate(paymentDate);
            pf.setPaymentType(payment_type_);
            // The preference is saved before any database writes, so it persists even if a later
            // step throws.
            savePaymentType(payment_type_);
            pf.setServiceId(serviceId);
            // Starts with the value from the extras. It is replaced below when a field id equals
            // clientFieldId.
            pf.setClientIdField(client_id_field_value_);
            if (payment_type_ == PaymentForm.PAYMENT_TYPE_MOBILE) {
            	EditText edittext = (EditText)findViewById(R.id.payment_phone_number);
                if (edittext != null) {
                	final String phoneNumber = edittext.getText().toString();
                	pf.setPhoneNumber(phoneNumber);
                	// Stores the entered number through ConfirmTicketsActivity.savePhoneNumber.
                	// This happens only for mobile payments.
                	ConfirmTicketsActivity.savePhoneNumber(this, phoneNumber);
                	
                }
            }
             
            pf.setPaymentSumField(sum_input_name_);
            pf.setPrice("" + price_);
            pf.setPriceTotal("" + price_total_);
            // pf.getId() is read after this call for the updates, the child rows and both intents.
            paymentDao.create(pf);       

            final Dao<UserInput, Integer> dao = getHelperInternal(this).getUserInputDao();
            final Dao<ServiceProperty, Integer> servicePropertiesDao = getHelperInternal(this).getServicePropertiesDao();
            while (fieldIdIterator.hasNext()) {
                final String key = fieldIdIterator.next();
                final String value = values_.get(key);
                String showValue = "";
                if(showValues_ != null) {
                	showValue = showValues_.get(key);
                }
                
                final String fieldName = fieldNames_.get(key);
                
                // For the client field, the stored row is re-read and its clientIdField column set
                // to that field's value. pf then refers to the re-read row when the following
                // inputs are linked.
                if(clientFieldId.equals(key)) {
                	pf = paymentDao.queryForId(pf.getId());
                	final UpdateBuilder<PaymentForm, Integer> updateBuilder = paymentDao.updateBuilder();
                	updateBuilder.updateColumnValue("clientIdField", value);
                	updateBuilder.where().eq("id", pf.getId());               	
                	paymentDao.update(updateBuilder.prepare()); 
                }
                final UserInput userInput = new UserInput(pf, serviceId, fieldName, key, value, showValue);
                dao.create(userInput);
                if(Debuggable.is()) {
                    Log.v("payments", "Form submission values: " + key + " " + value); //NON-NLS          	  
                }
            }

            // Every property of the service record is saved, including the raw paymentMethods JSON
            // string.
            if(properties_ != null) {
            	final Iterator<String> propertiesKeyIterator = properties_.keySet().iterator();
            	
	            while(propertiesKeyIterator.hasNext()) {
	                final String prop_name = propertiesKeyIterator.next();
	                final String prop_value = properties_.get(prop_name);
	                final ServiceProperty prop = new ServiceProperty(prop_value, prop_name, pf);
                    servicePropertiesDao.create(prop);
	            }
            }

            // Links the reservation to the new form by setting its paymentFormId column.
            final Dao<Reservation, Integer> reservedDao = getHelperInternal(this).getReservationDAO();
            final UpdateBuilder<Reservation, Integer> updateBuilder = reservedDao.updateBuilder();
            updateBuilder.updateColumnValue("paymentFormId", pf.getId());
            updateBuilder.where().eq("reservationId", reservationId);
            reservedDao.update(updateBuilder.prepare());

            //execute submit service
		    final Intent intentService = new Intent(PaymentFormMethodActivity.this, CinemaService.class);	
    		// CinemaService receives only the form id and the payments endpoint settings. It reads
    		// everything else from the stored records.
    		intentService.putExtra("id", pf.getId());
    		intentService.putExtra("serviceUrl", getResources().getString(R.string.payments_service_url));
    		intentService.putExtra("cookieDomain", getResources().getString(R.string.payments_cookie_domain));
    		intentService.putExtra("authHeaderData", getResources().getString(R.string.payments_auth_header_data));
    		startService(intentService);

    		//show details screen
    		final Intent reservationDetailsIntent = new Intent(this, ReservationDetailsActivity.class);
    		// Passes the form's transaction id together with the reservation and form ids to the
    		// details screen.
    		reservationDetailsIntent.putExtra("transactionId", pf.getTransactionId());
    		reservationDetailsIntent.putExtra("reservationId", reservationId);
    		reservationDetailsIntent.putExtra("id", pf.getId());
    		reservationDetailsIntent.putExtra("poster", normal_logo_url);
    		startActivity(reservationDetailsIntent);  
            
        } catch (Exception e) {
       	  // Only logged. The screen stays, and confirm remains disabled.
       	  if(Debuggable.is()) {
       		  Log.v("payments", "Exception (PaymentMethodFormActivity): create PaymentForm" + e.getMessage());          	  
       	  }
        }
	    
	    return pf;
    }
           
   /**
    * commit writes synchronously. getPreferablePaymentType reads the value back under the same
    * key.
    */
   private void savePaymentType(final int payment_type_) {
	    final SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preference), MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putInt(getResources().getString(R.string.paymentType), payment_type_);
        prefEditor.commit();
   }
   
   /**
    * Starts from the saved type, with card as the default, then swaps it away from an unavailable
    * method. The checks run in order: a saved mobile type with phone unavailable becomes card, and
    * if card is also unavailable it becomes mobile again.
    */
   private int getPreferablePaymentType() {
	    final SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preference), MODE_PRIVATE);
	    int preferable_payment_type = settings.getInt(getResources().getString(R.string.paymentType), PaymentForm.PAYMENT_TYPE_CARD); //card is default, phone is choosed if card is not available
	    
	    if(phone_method_available_ == false && preferable_payment_type == PaymentForm.PAYMENT_TYPE_MOBILE)
	    	preferable_payment_type = PaymentForm.PAYMENT_TYPE_CARD;

	    if(card_method_available_ == false && preferable_payment_type == PaymentForm.PAYMENT_TYPE_CARD)
	    	preferable_payment_type = PaymentForm.PAYMENT_TYPE_MOBILE;

	    return preferable_payment_type;
    }
    

    private String getMyPhoneNumber(){ //always returns an empty string
        return "";
    }
    
	/**
	 * Ignores its arguments and reads the phone field directly. A number is valid only if it is
	 * exactly ten digits: "1234567890" passes, while "+71234567890" or nine digits fail. An
	 * invalid number gets the error text. Confirm is enabled exactly when the number is valid.
	 */
	private TextWatcher phone_text_watcher = new TextWatcher(){
        public void afterTextChanged(final Editable a) {}
        public void beforeTextChanged(final CharSequence a, final int start, final int count, final int after) {}
	    public void onTextChanged(final CharSequence a, final int start, final int before, final int count) {
	    	final EditText phone_number = (EditText) findViewById(R.id.payment_phone_number);
	        if (phone_number != null) {
	        	String str = "";
	        	if(phone_number.getText().toString().matches("^\\d{10}$") == true) {
	        		str = "";
	        	} else {
	        		str = "Введите номер телефона";
	        	}
	        	
	        	if(str != null && str.equals("") == false)
	        		phone_number.setError(str);

	            if(btn_confirm_ != null) {
	            	btn_confirm_.setEnabled(str != null && str.equals(""));
	            }
	        }        
        }
    };
    
    /**
     * The menu ids double as the item order. onOptionsItemSelected passes the selected id on as
     * child_activity.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	menu.add(Menu.NONE, Types.MOVIES, Types.MOVIES, getResources().getString(R.string.title_movies)).setIcon(R.drawable.menu_selected_movies); //NON-NLS
	    menu.add(Menu.NONE, Types.CINEMAS, Types.CINEMAS, getResources().getString(R.string.title_cinemas)).setIcon(R.drawable.menu_selected_cinema); //NON-NLS
	    menu.add(Menu.NONE, Types.PROFILE, Types.PROFILE, getResources().getString(R.string.title_profile)).setIcon(R.drawable.menu_selected_tickets); //NON-NLS
	    menu.add(Menu.NONE, Types.HELP, Types.HELP, getResources().getString(R.string.title_help)).setIcon(R.drawable.menu_selected_help); //NON-NLS
        return super.onCreateOptionsMenu(menu);

    }
    
    /**
     * Ignores the argument and always builds the helper from the application context.
     */
    @Override
    protected ReservationDatabaseHelper getHelperInternal(Context context)
    {
        return super.getHelperInternal(getApplicationContext());
    }

    /**
     * Cancels the reservation locally and on the server, then finishes. A DAO error is logged, and
     * finish still runs.
     */
    @Override
    public void onBackPressed() {
        try {
            final Dao<Reservation, Integer> reservedDao = getHelperInternal(this).getReservationDAO();
            cancelReservation(reservationId, reservedDao, applicationContext);
        } catch (SQLException e) {
            if (Debuggable.is()) {
                Log.v("PaymentFormMethodActviity:", "on back pressed", e);
            }
        }

        finish();
    }

    /**
     * Any menu item cancels the reservation before opening TabbedActivity with the item id. This
     * activity is not finished, and the selection is always reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item){
    	try {
            final Dao<Reservation, Integer> reservedDao = getHelperInternal(this).getReservationDAO();
            cancelReservation(reservationId, reservedDao, applicationContext);
        } catch (SQLException e) {
            if (Debuggable.is()) {
                Log.v("PaymentFormMethodActviity:", "on back pressed", e);
            }
        }

        final Intent intent = new Intent(this, TabbedActivity.class);
        intent.putExtra("child_activity", item.getItemId());
		startActivity(intent);		             
    	
        return true;
    }
    
    /**
     * Marks the reservation row "cancelled", then sends a DELETE for it to the cinema service
     * whatever the local update did. The response is ignored.
     */
    public static void cancelReservation(
            final int reservationId,
            final Dao<Reservation, Integer> reservedDao,
            final ru.privevik.pay.application.ApplicationContext applicationContext) {
        try {
            final UpdateBuilder<Reservation, Integer> updateBuilder = reservedDao.updateBuilder();
            updateBuilder.updateColumnValue("reservationStatus", "cancelled");
            updateBuilder.where().eq("reservationId", reservationId);
            reservedDao.update(updateBuilder.prepare());
        } catch (SQLException e) {
            // This log is written regardless of the Debuggable setting.
            Log.v("PaymentFormMethodActviity:", "cancel reservation", e);
        }

        //try cancel reservation on server
        DELETERequest cancelRequest = new DELETERequest(new DELETERequest.Handler() {
            public void requestFinished(String output, final int responce_code, final String error) {
                //do nothing in fact
            }
        }, applicationContext.getContext().getResources().getString(R.string.cinema_service_url),
                applicationContext.getContext().getResources().getString(R.string.cinema_cookie_domain),
                applicationContext.getContext().getResources().getString(R.string.cinema_auth_header_data),
                applicationContext);

        // The path is passed as two parts: "reservation" and "/" followed by the id.
        cancelRequest.execute(new String[]{"reservation", "/" + reservationId});
    }
}

/*
 * Checks a phone field on every text change: the whole text must be exactly ten digits, or an
 * error is set on the field. When the watcher is mandatory, which is the default, the confirm
 * button is enabled only for valid text. setEditView has to be called first, because with no field
 * set a change does nothing.
 */
package com.cinema;

import android.text.Editable;
import android.widget.Button;
import android.widget.EditText;

public class PhoneWatcher extends CustomTextWatcher {
	
	private Button btnConfirm;
	private EditText phoneNumber;
	
	/**
	 * When false, the button's enabled state is left as it is.
	 */
	private boolean mandatory;
	
	public PhoneWatcher() {
		mandatory = true;
	}
	
	@Override
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
	
	@Override
	public void setEditView(EditText phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	@Override
	public void setBtnConfirm(Button btnConfirm) {
		this.btnConfirm = btnConfirm;
	}
	
	@Override
    public void afterTextChanged(Editable s) {
		
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	
    	if (phoneNumber != null) {
	    	
	    	String phone = phoneNumber.getText().toString();
	    	
	    	String errorString = "";
	    	
	    	// "0123456789" passes; nine digits, eleven digits or any non-digit character fails.
	    	if (phone == null || ! phone.matches("^\\d{10}$"))
	    		errorString = "Введите номер телефона";
	    	
	    	if (errorString.trim().length() > 0)
	    		 phoneNumber.setError(errorString);
	    	
	    	if (btnConfirm != null) {
	    		if (mandatory) {
	    			btnConfirm.setEnabled(errorString.trim().length() == 0);
	    		}
	    	}
    	}
    }
	
}

/*
 * Multi-line text input. draw creates the edit field, fills it from earlier input when editing,
 * caps its length from the size param and checks the value when the field loses focus.
 * validateField passes the text to the base validate and shows the returned message as the field's
 * error, or clears the error. Typing clears the error until the next check.
 */
package ru.privevik.pay.forms.xml;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.simpleframework.xml.Root;

import ru.privevik.pay.widget.EditText;

@Root(strict=false)
public class InputArea extends Input {
	private EditText edittext_;
	
	public String getValue() {
		// Empty until draw has created the edit field.
		return (edittext_ != null)?edittext_.getText().toString():"";
	}

	@Override
	protected boolean drawable() {
		return true;
	}
	
	@Override
	protected void draw(ViewGroup r, Activity context, final Field field, HashMap<String, String> input_for_editing) {
		if(field == null) {
			return;
		}
		
		edittext_ = new EditText(context);
		edittext_.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		if(input_for_editing != null) {
			String input_data = input_for_editing.get(field.name);
			edittext_.setText(input_data, TextView.BufferType.EDITABLE);
			// Checked right after filling, so an edited form shows errors for stale values before
			// the user touches the field.
			validateField(field); // проверка уже введённого значения
		}
		
		if(params != null) {
			if(params.get("size") != null) {
				InputFilter[] FilterArray = new InputFilter[1];
				// The size param must parse as an integer; e.g. size 40 stops input at 40
				// characters, while a non-numeric value throws NumberFormatException out of draw.
				FilterArray[0] = new InputFilter.LengthFilter(Integer.parseInt(params.get("size").value)); 
				edittext_.setFilters(FilterArray);
			}
			
		
		}
	
		// Валидация
		edittext_.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					validateField(field);
				}
			}
		});
		
		edittext_.addTextChangedListener(new TextWatcher(){
			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
    
			@Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
    
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the shown error; a message comes back only on the next focus
                // loss.
                edittext_.removeError();
            }
        });
		
		r.addView(edittext_);
	}
	
	/**
	 * Reads edittext_, so draw must have run first.
	 */
	public void validateField(Field field) {
		String validate_message = validate(edittext_.getText().toString(), field);
		
		if(validate_message != null && validate_message.trim().length() > 0) {
			edittext_.setError(validate_message);
		}
		else {
			edittext_.removeError();
		}
	}
	
}

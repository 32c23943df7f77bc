/*
 * Free-text field. draw builds a text EditText with an optional length cap from size and restores
 * and checks any saved value. It then validates on focus loss and clears the error on each edit.
 * Validation is inherited; validateField only shows or clears the message.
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

@Root(strict = false)
public class InputText extends Input {

	private EditText edittext_;

	@Override public String getValue() {
		return (edittext_ != null) ? edittext_.getText().toString() : "";
	}
	
	@Override protected boolean drawable() { return true; }
	
	@Override protected void draw(ViewGroup layout, Activity activity, final Field field, HashMap<String, String> userInputs) {
		if (field != null) {

			edittext_ = new EditText(activity);
			edittext_.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			// Installed before the saved value is restored, so TextView also cuts that value to
			// size; a non-numeric size throws out of draw.
			if (params != null && params.get("size") != null) {
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(Integer.parseInt(params.get("size").value));
				edittext_.setFilters(FilterArray);
			}

			// A missing key gives null, which TextView shows as empty text.
			if (userInputs != null) {
				String inputStr = userInputs.get(field.name);
				edittext_.setText(inputStr, TextView.BufferType.EDITABLE);
				validateField(field);
			}

			edittext_.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean has_focus) {
					if (!has_focus) {
						validateField(field);
					}
				}
			});
			
			edittext_.addTextChangedListener(new TextWatcher() {
				@Override public void afterTextChanged(Editable s) { edittext_.removeError(); }
				@Override public void beforeTextChanged(CharSequence s, int start,
						int count, int after) { }
				@Override public void onTextChanged(CharSequence s, int start,
						int before, int count) {	}
			});
			
			layout.addView(edittext_);
		}
	}

	@Override
	public void validateField(Field field) {
		// Any non-blank message becomes the field's error; a blank or null one clears it.
		String error = validate(edittext_.getText().toString(), field);
		if (error != null && error.trim().length() > 0) {
			edittext_.setError(error);
		}
		else {
			edittext_.removeError();
		}
	}
}

/*
 * Decimal number field. draw builds an EditText that accepts digits and a point and restores and
 * checks any saved value. It installs a length filter from size and a ScaleFilter from scale,
 * which limits the digits after the point. An edit clears the error, and losing focus runs the
 * inherited validation through validateField.
 */
package ru.privevik.pay.forms.xml;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.simpleframework.xml.Root;

import ru.privevik.pay.widget.EditText;

@Root(strict = false)
public class InputNumber extends Input {

	private EditText edittext_;
	
	@Override public String getValue() {
		return (edittext_ != null) ? edittext_.getText().toString() : "";
	}
	
	@Override protected boolean drawable() { return true; }

	@Override protected void draw(ViewGroup layout, Activity activity, final Field field, HashMap<String, String> userInputs) {
		if (field != null) {

			edittext_ = new EditText(activity);
			edittext_.setInputType(InputType.TYPE_CLASS_NUMBER
								 | InputType.TYPE_NUMBER_FLAG_DECIMAL
								 | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			// Restored before the filters exist, so the saved value is not checked by them.
			if (userInputs != null) {
				String inputStr = userInputs.get(field.name);
				edittext_.setText(inputStr, TextView.BufferType.EDITABLE);
				validateField(field);
			}
			
			// Both params are parsed in one try, so a bad size value is logged and also skips the
			// scale filter; setFilters is called only when some filter was built.
			ArrayList<InputFilter> FilterArray = new ArrayList<InputFilter>();
			try {
				if (params != null && params.get("size") != null) {
					FilterArray.add(new InputFilter.LengthFilter(Integer.parseInt(params.get("size").value)));
				}
				if (params != null && params.get("scale") != null) {
					FilterArray.add(new ScaleFilter(Integer.parseInt(params.get("scale").value)));
				}
			}
			catch (Exception e) {
				Log.v("payments", "InputNumber::draw(): " + e.toString());
			}
			if (FilterArray.size() > 0) {
				edittext_.setFilters(FilterArray.toArray(new InputFilter[FilterArray.size()]));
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
				// Any edit clears the error until the next focus loss.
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
		String error = validate(edittext_.getText().toString(), field);
		if (error != null && error.trim().length() > 0) {
			edittext_.setError(error);
		}
		else {
			edittext_.removeError();
		}
	}

	/**
	 * Accepts an edit only if the resulting text is digits, optionally followed by a point and at
	 * most scale_ digits. With scale 0, 12. still passes but 12.5 does not.
	 */
	public class ScaleFilter implements InputFilter {
			
		private int scale_;
		
		public ScaleFilter(int scale) {
			this.scale_ = scale;
		}
		
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// The text the edit leaves: source put in place of dest's dstart..dend. With scale 2,
			// "12.3" plus "4" passes, but a further "5" is refused.
			String temp = "" + dest.subSequence(0, dstart) + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
	
			// A leading point is refused, since at least one digit must come before it. A deletion
			// is let through.
			if (start == end || temp.matches(String.format("^\\d+(?:\\.\\d{0,%d})?$", scale_) )) { return null; }
			
			// An empty replacement rejects the edit and leaves the text as it was, while the null
			// returned above accepts it unchanged.
			return "";
		}
		
	}

}

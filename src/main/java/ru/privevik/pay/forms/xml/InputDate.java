/*
 * Date entry field. draw copies the min, max, format, mode and help params into instance fields,
 * builds a date-typed EditText with a hint built from the format, restores any saved value and
 * wires validation. validate parses the text with the display format and parses the bounds with a
 * separate restrictor format. It checks that the date lies within those bounds, then defers to the
 * inherited validation and records the outcome for isValid. Each edit clears the error, and losing
 * focus validates again.
 */
package ru.privevik.pay.forms.xml;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.simpleframework.xml.Root;

import ru.privevik.pay.widget.EditText;

@Root(strict = false)
public class InputDate extends Input {

	private static final String MODE_ALL = "YMD";

	/**
	 * Tokens used in format_ and restrictors_format_; validate swaps them for SimpleDateFormat
	 * letters, and draw swaps them for Cyrillic hint letters.
	 */
	private static final String EXT_YEAR = "YYYY";
	private static final String EXT_MONTH = "MM";
	private static final String EXT_DAY = "DD";

	private EditText edittext_;

	private String min_ = "";
	private String max_ = "";
	private String message_ = "";
	private String mode_ = MODE_ALL;

	/**
	 * The user types in this format, e.g. 31.12.2020; the min and max params are read with
	 * restrictors_format_ instead, e.g. 2020-12-31.
	 */
	private String format_ = EXT_DAY + "." + EXT_MONTH + "." + EXT_YEAR; // Default date format
	private String restrictors_format_ = EXT_YEAR + "-" + EXT_MONTH + "-" + EXT_DAY;
	

	@Override public String getValue() {
		return (edittext_ != null) ? edittext_.getText().toString() : "";
	}
	
	@Override protected boolean drawable() { return true; }

	@Override protected void draw(ViewGroup layout, Activity activity, final Field field, HashMap<String, String> userInputs) {
		if (field != null) {

			if (params != null) {
				try {
					Param min	 = params.get("min");
					Param max	 = params.get("max");
					Param format = params.get("format");
					Param mode 	 = params.get("mode");
					Param help	 = params.get("help");
					
					if (format != null) { format_ = format.value; }
					{
						if (mode != null) { 
							mode_ = mode.value;
							// Month-year mode shortens both formats only when no format param is
							// given; with an explicit format, the bounds are still read as
							// YYYY-MM-DD.
							if ((format == null) && (mode_.equals("YM"))) {
								format_= EXT_MONTH + "." + EXT_YEAR;
								restrictors_format_ = EXT_YEAR + "-" + EXT_MONTH;
							}
						}
						if (min != null) { min_ = min.value; }
						if (max != null) { max_ = max.value; }
					}
					if (help != null) { message_ = help.value; }
				}
				catch(Exception e) {
				}
			}

			edittext_ = new EditText(activity);
			edittext_.setInputType(InputType.TYPE_CLASS_DATETIME
					| InputType.TYPE_DATETIME_VARIATION_DATE
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			// The hint keeps the separators of the format and replaces only the tokens, so
			// DD.MM.YYYY keeps its dots.
			edittext_.setHint(	format_.replace(EXT_YEAR, "ГГГГ")
								.replace(EXT_MONTH, "ММ")
								.replace(EXT_DAY, "ДД")
							);

			// A restored value is validated at once, so a bad saved date shows its error
			// immediately.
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
		String error = validate(edittext_.getText().toString(), field);
		if (error != null && error.trim().length() > 0) {
			edittext_.setError(error);
		}
		else {
			edittext_.removeError();
		}
	}
	
	@Override
	public String validate(String value, Field field) {
		// An empty message means valid. Each check below runs only while the message is still
		// empty, so the first failure is the one returned: format, then min, then max.
		String message = "";
		
		{
			String format 				  = format_;
			String restrictors_format = restrictors_format_;
			// Converts tokens to SimpleDateFormat letters: DD.MM.YYYY becomes dd.MM.yyyy and
			// YYYY-MM-DD becomes yyyy-MM-dd.
			format 				  = format.replace(EXT_YEAR, "yyyy").replace(EXT_MONTH, "MM").replace(EXT_DAY, "dd");
			restrictors_format = restrictors_format.replace(EXT_YEAR, "yyyy").replace(EXT_MONTH, "MM").replace(EXT_DAY, "dd");
			
			Date	 date 		 = null;
			Date	 date_min = null;
			Date	 date_max = null;
			SimpleDateFormat sdf = ((SimpleDateFormat)DateFormat.getDateInstance());
	
			{
				try {
					sdf.applyPattern(format);
					// Non-lenient parsing rejects out-of-range parts such as 31.02.2020 instead of
					// rolling them into March; empty text also fails to parse here.
					sdf.setLenient(false);
					
					date = sdf.parse(value);
				}
				catch (ParseException pe) {
					message = "Введите правильную дату";
				}
			}
			
			// min/max [date restriction]
			{
				// A parse failure here leaves the bounds not yet read as null, so their checks are
				// skipped.
				try {
					sdf.applyPattern(restrictors_format);
					sdf.setLenient(false);

					if (!min_.equals("")) {
						date_min = sdf.parse(min_);
					}
					if (!max_.equals("")) {
						date_max = sdf.parse(max_);
					}
				}
				catch (Exception e) { }
			}

			
			if (date != null) {
			// Example: with min 2020-01-01 and input 31.12.2019, the date is one day before the
			// bound, so the min message is returned, or the help text when one is set.
			if (message.equals("") && date_min != null && date.before(date_min)) {
				if (message_.equals("")) { message = "Введите дату начиная с " + min_; }
				else { message = message_; }
			}
			if (message.equals("") && date_max != null && date.after(date_max)) {
				if (message_.equals("")) { message = "Введите дату до " + max_; }
				else { message = message_; }
			}
			}
	
		}
		
		if (message.equals("")) {
			message = super.validate(value, field);
		}
		// Kept for isValid, which Service polls to decide whether the whole form is valid.
		validated_ = message.equals("");
		return message;
	}
	
	@Override
	public boolean isValid() {
		return validated_;
	}
	
	// Inserts the format's separator in front of a digit typed at a separator position
	private class DateFormatInputFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			CharSequence ret = null;
			if (("" + source).matches("\\d+")) {
				if (dstart >= format_.length() || (dest.length() + source.length() > format_.length())) { return ""; } // do not add symbol in full field
				
				String separator 		= "";

						if (format_.substring(dstart, dstart + 1).equals(".")) { separator = "."; } 
				   else if (format_.substring(dstart, dstart + 1).equals("-")) { separator = "-"; } 
				   else if (format_.substring(dstart, dstart + 1).equals("/")) { separator = "/"; }
				
				if (end > 0 && !separator.equals("")) {
					ret = (dest.length() + source.length() < format_.length()) ? (separator + source) : separator;
				}
			}
			else { return ""; }
			
			return ret;
		}
		
	}
	
}

/*
 * Base for one form input read from XML that also builds its own Android views. drawForm adds a
 * vertical block with a bold title and calls the subclass's draw to place the actual widget. It
 * then adds help text, and for the sum field a "руб." suffix and the allowed payment ranges.
 * validate runs the field's validations and the required check, records the result in validated_
 * and reports it to the listener that drawForm stored. Subclasses override drawable, draw and
 * getValue; the base drawable returns false and the base getValue returns an empty string.
 */
package ru.privevik.pay.forms.xml;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.util.Dictionary;

@Root(strict=false)
public class Input {
	@Attribute public String name;
	@Attribute public String type;
	@Attribute(required=false) public String value;
	/**
	 * The Dictionary keys params by their name, so params.get("help") finds the Param named help.
	 */
	@ElementList(inline=true, required=false) public Dictionary<Param> params;
	@Attribute(required=false) public boolean readonly = false;
	@Attribute(required=false) public String visibility = "always";
	@Attribute(required=false) public String id;
	@Attribute(required=false) public String field;
	@Attribute(required=false) public String title;
	
	private TextView textview_;
	private TextView textview_help_;
	/**
	 * Starts false, so a drawn input counts as invalid until validate passes, except for the
	 * optional, unvalidated case settled at the end of drawForm.
	 */
	protected boolean validated_ = false;
	OnValidateListener onValidateListener_; 
	
	public String getValue() {
		Log.v("payments", "Input [getValue()] implementation not found: " + name + " " + type);
		return "";
	}
	
	public String getShowValue() {
		return getValue();
	}
	
	public interface OnValidateListener {
		void validated(boolean is_valid);
	}
	
	public void drawForm(ViewGroup r, Activity context, final Field field, OnValidateListener onValidate, HashMap<String, String> input_for_editing, boolean is_sum_field, Validation validation, PaymentTypesDetails paymentDetails) {
		// Stored before the drawable check, so even an input that draws nothing keeps the listener
		// for later validate calls.
		onValidateListener_ = onValidate;
		if(!drawable()) {
			return;
		}
		if(field == null) {
			return;
		}
		
		
		// Only the help param feeds this text; since the string starts empty, the separator logic
		// adds no leading newline.
		String input_help = "";
		if(params != null) {
			if(params.get("help") != null) {
				if(params.get("help").value != null) {
					input_help += (input_help.equals("")?"":"\n") + params.get("help").value;
				}
			}
		}
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		r.addView(layout);
		
		textview_ = new TextView(context);
		textview_.setGravity(Gravity.CENTER_HORIZONTAL);
		textview_.setPadding(0, 10, 0, 0);
		// An Input's own title attribute wins over the Field's Title element.
		textview_.setText(title==null?field.title:title);
		textview_.setTypeface(Typeface.create((String)null, Typeface.BOLD));
		layout.addView(textview_);
		
		
		if(is_sum_field) {
			// For the sum field, the validation's message replaces any help text and the
			// validation is appended to the Field, so every later validate checks it; drawing the
			// same Field again appends it a second time.
			if(validation != null) {
				input_help = validation.message;
				if(field.validations == null) {
					field.validations = new ArrayList<Validation>();
				}
				field.validations.add(validation);
			}
			TableLayout inputTable = new TableLayout(context);
			// Column 0 holds the input widget and may stretch or shrink, which leaves the currency
			// label at its natural width.
			inputTable.setColumnShrinkable(0, true);
			inputTable.setColumnStretchable(0, true);
			TableRow row = new TableRow(context);
			
			draw(row, context, field, input_for_editing);
		
			TextView textViewRub = new TextView(context);
			textViewRub.setText("руб.");
			textViewRub.setPadding(5, 0, 0, 0);
			row.addView(textViewRub);
			inputTable.addView(row);
			
			row = new TableRow(context);
			
			textview_help_ = new TextView(context);
			textview_help_.setGravity(Gravity.CENTER);
			textview_help_.setText(input_help);
			// Help text is drawn 4 px smaller than the title; e.g. a 24 px title gives 20 px help.
			textview_help_.setTextSize(TypedValue.COMPLEX_UNIT_PX, textview_.getTextSize() - 4);
			textview_help_.setTextColor(Color.parseColor("#333333"));
			
			row.addView(textview_help_);
			
			String paymentDetailsString = "";
			
			// The sum-field path dereferences paymentDetails, so it must be non-null here. Each
			// range line is added only when both of its bounds are present, formatted with two
			// decimals in the default locale; e.g. bounds 10 and 15000 give "от 10.00 до
			// 15000.00".
			if(paymentDetails.total_min_ != null && paymentDetails.total_max_ != null) {
				paymentDetailsString += (paymentDetailsString.equals("")?"":"\n") + String.format("Размер платежа:\n- от %.2f до %.2f рублей", paymentDetails.total_min_, paymentDetails.total_max_);
			}
			if(paymentDetails.card_min_ != null && paymentDetails.card_max_ != null) {
				paymentDetailsString += (paymentDetailsString.equals("")?"":"\n") + String.format("При оплате банковской картой:\n- от %.2f до %.2f рублей", paymentDetails.card_min_, paymentDetails.card_max_);
			}
			if(paymentDetails.phone_min_ != null && paymentDetails.phone_max_ != null) {
				paymentDetailsString += (paymentDetailsString.equals("")?"":"\n") + String.format("При оплате с мобильного счета:\n- от %.2f до %.2f рублей", paymentDetails.phone_min_, paymentDetails.phone_max_);
			}
			
			
			inputTable.addView(row);
			
			layout.addView(inputTable, new TableLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			// textview_help_ is reassigned here, so from now on it refers to the ranges view, not
			// the help row above.
			textview_help_ = new TextView(context);
			textview_help_.setText(paymentDetailsString);
			textview_help_.setTextSize(TypedValue.COMPLEX_UNIT_PX, textview_.getTextSize() - 4);
			textview_help_.setTextColor(Color.parseColor("#333333"));
			textview_help_.setPadding(10, 0, 10, 0);
			
			layout.addView(textview_help_, new TableLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		else {
			draw(layout, context, field, input_for_editing);
			
			// Outside the sum field, the help view is added only when there is help text.
			if(!input_help.equals("")) {
				textview_help_ = new TextView(context);
				textview_help_.setGravity(Gravity.CENTER_HORIZONTAL);
				textview_help_.setText(input_help);
				textview_help_.setTextSize(TypedValue.COMPLEX_UNIT_PX, textview_.getTextSize() - 4);
				textview_help_.setTextColor(Color.parseColor("#333333"));
				layout.addView(textview_help_);
			}
		}
		
		
		// An optional field with no validations can never fail, so it is marked valid at once;
		// every other field waits for validate.
		if(((field.use == null) || (field.use != Field.Use.required)) && (field.validations == null)) {
			this.validated_ = true;
		}
		
		
		
	}
	
	/**
	 * Returns an empty string when value passes, otherwise the message of the first failing
	 * validation, or a generic message if that validation has none. The required check runs only
	 * after all validations pass, so value must be non-null for a required field.
	 */
	public String validate(String value, Field field) {
		String validate_message = "";
		if(field.validations != null) {
			for(Validation one_validation : field.validations) {
				if(!one_validation.validate(value)) {
					if(one_validation.message != null) {
						validate_message = one_validation.message; 
					}
					else {
						validate_message = "Введите правильное значение"; 
					}
					break;
				}
			}
		}
		
		if(validate_message.equals("") && (field.use != null) && (field.use == Field.Use.required)) {		// обязательность поля - отдельное условие
			if(value.equals("")) {
				validate_message = "Обязательное поле"; 
			}
		}
		
		// Every call overwrites the stored result and notifies the listener, so the listener sees
		// each outcome, valid or not.
		validated_ = validate_message.equals("");
		if(onValidateListener_ != null) {
			onValidateListener_.validated(validated_);
		}		
		
		return validate_message;
	}
	
	public boolean isValid() {
		return validated_;
	}
	
	protected boolean drawable() {
		Log.v("payments", "Input [drawable()] implementation not found: " + name + " " + type);
		return false;
	}
	
	protected void draw(ViewGroup r, Activity context, final Field field, HashMap<String, String> input_for_editing) {
		Log.v("payments", "Input [draw()] implementation not found: " + name + " " + type);
	}

	/**
	 * Empty here; subclasses that own an editable widget override it to check their current text.
	 */
	public void validateField(Field field) {
		
	}
}

/*
 * XML-mapped service that pairs a list of data fields with forms for different technologies. Each
 * public method first picks the android form, falling back to all. Value, name and validation
 * methods join each input to a field by name and skip inputs whose name matches none. drawForm
 * builds the views, restores saved values from the database, sets up the payment sum limit and
 * stores the listener. The other methods then read the live inputs, and each input reports through
 * inputValidated_, which combines every input's isValid.
 */
package ru.privevik.pay.forms.xml;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.CloseableIterator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import ru.privevik.pay.forms.db.PaymentForm;
import ru.privevik.pay.forms.db.UserInput;

@Namespace(prefix = "xsi", reference = "http://www.w3.org/2001/XMLSchema-instance")
@Root(strict = false)
public class Service {
	
	@Element(name = "Title", required = false) public String title;
	@Element(name = "ServiceDescription", required = false) public ServiceDescription serviceDescription;
	/**
	 * These lists are required by default, so deserialization fails when the Fields or Forms
	 * element is absent.
	 */
	@ElementList(name = "Fields") public List<Field> fields;
	@ElementList(name = "Forms")  public List<Form>  forms;
	
	@Attribute public String clientIdField;
	@Attribute(required = false) public int id;
	@Attribute(required = false) public String noNamespaceSchemaLocation;
	@Attribute	 public String paymentSummField;
	
	/**
	 * Set by drawForm and called from inputValidated_ with the whole form's validity.
	 */
	Input.OnValidateListener formValidated_;
	
	/**
	 * The first field with the given name wins; fieldName must not be null, since equals is called
	 * on it.
	 */
	private Field getFieldByName(String fieldName) {
		if (fields != null) {
			for (Field field : fields) {
				if (fieldName.equals(field.name)) {
					return field;
				}
			}
		}
		return null;
	}
	
	private Form getFormByTechnology(String technology) {
		if (forms != null) {
			for (Form form : forms) {
				if (technology.equals(form.technology)) {
					return form;
				}
			}
		}
		return null;
	}
	
	public HashMap<String, String> getValues() {
		HashMap<String, String> values = new HashMap<String, String>();
		
		Form form = getFormByTechnology("android");
		if (form == null) { form = getFormByTechnology("all"); }
		if (form != null) {
			for (Input input : form.inputs) {
				Field field = getFieldByName(input.field);
				if (field != null) {
					values.put(field.name, input.getValue());
				}
			}
		}
		
		return values;
	}
	
	public HashMap<String, String> getShowValues() {
		HashMap<String, String> values = new HashMap<String, String>();
		
		Form form = getFormByTechnology("android");
		if (form == null) { form = getFormByTechnology("all"); }
		if (form != null) {
			for (Input input : form.inputs) {
				Field field = getFieldByName(input.field);
				if (field != null) {
					values.put(field.name, input.getShowValue());
				}
			}
		}
		
		return values;
	}
	
	public String getClientIdFieldValue() {
		Form form = getFormByTechnology("android");
		if (form == null) { form = getFormByTechnology("all"); }
		if (form != null) {
			for (Input input : form.inputs) {
				// Compares the input's field name to clientIdField directly, without needing a
				// matching field; returns the first match's value, or empty text if there is none.
				if (input.field.equals(clientIdField)) {
					return input.getValue();
				}
			}
		}
		
		return "";
	}
	
	public ArrayList<String> getFieldsIds() {
		ArrayList<String> values = new ArrayList<String>();
		
		Form form = getFormByTechnology("android");
		if (form == null) { form = getFormByTechnology("all"); }
		if (form != null) {
			// Lists every declared field, not just those the form uses, but only when a form
			// exists for this platform.
			for (Field field : fields) { values.add(field.name); }
		}
		
		return values;
	}
	
	public HashMap<String, String> getFieldsNames() {
		HashMap<String, String> values = new HashMap<String, String>();
		
		Form form = getFormByTechnology("android");
		if (form == null) { form = getFormByTechnology("all"); }
		if (form != null) {
			for (Input input : form.inputs) {
				Field field = null;
				if (input != null) {
					field = getFieldByName(input.field);
				}
				String field_name = "";
				// The input's own title wins over the field's; with neither, the name maps to
				// empty text.
				if (input != null && input.title != null) {
					field_name = input.title;
				}
				else if (field != null && field.title != null) {
					field_name = field.title;
				}
				if (field != null) {
					values.put(field.name, field_name);
				}
			}
		}
		
		return values;
	}
	
	public void validate() {
		Form form = getFormByTechnology("android");
		if (form == null) { form = getFormByTechnology("all"); }
		if (form != null) {
			for (Input input : form.inputs) {
				Field field = getFieldByName(input.field);
				if (field != null) {
					input.validateField(field);
				}
			}
		}
	}
	
	public List<String> getValidationErrors() {
		List<String> errors = new ArrayList<String>();
		
		Form form = getFormByTechnology("android");
		if (form == null) { form = getFormByTechnology("all"); }
		if (form != null) {
			for (Input input : form.inputs) {
				Field field = getFieldByName(input.field);
				if (field != null) {
					// Uses validate rather than validateField, so no error is shown on the fields;
					// only non-empty messages are collected.
					String error = input.validate(input.getValue(), field);
					if (!error.equals("")) { errors.add(error); }
				}
			}
		}
		
		return errors;
	}
	
	
	private Input.OnValidateListener inputValidated_ = new Input.OnValidateListener() {
		@Override public void validated(boolean valid) {
			
			boolean form_valid = true;
			
			Form form = getFormByTechnology("android");
			if (form == null) { form = getFormByTechnology("all"); }
			if (form != null) {
				for (Input input : form.inputs) {
					// The form is valid only if every input's isValid is true; the first invalid
					// input ends the scan.
					if (!input.isValid()) { form_valid = false; break; }
				}
			}
			
			if (formValidated_ != null) { formValidated_.validated(form_valid); }
		}
	};
	
	
	// returns false if there is no form for this platform
	public boolean drawForm(Activity activity, HashMap<?, ?> properties, Input.OnValidateListener formValidated, PaymentForm pf, int dividerHorId, PaymentTypesDetails details) {
		formValidated_ = formValidated;
		Form form = getFormByTechnology("android");
		if (form == null) { form = getFormByTechnology("all"); }
		
		if (form != null) {
			if (properties == null) { properties = new HashMap<String, String>(); }
			
			LinearLayout mlayout = new LinearLayout(activity);
			mlayout.setOrientation(LinearLayout.VERTICAL);

			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			// Horizontal padding of 20 pixels, since setPadding takes pixels.
			layout.setPadding(20, 0, 20, 0);
			
			mlayout.addView(layout);
			
			HashMap<String,String> userInputs = null;
			// A failure reading saved inputs is logged, and drawing goes on with userInputs null,
			// so no value is restored.
			if (pf != null) { try { userInputs = getUserInputs(pf); } catch (Exception e) { Log.v("payments", "Exception (Service): " + e.getMessage()); } }
			
			for (Input input : form.inputs) {
				Field field = getFieldByName(input.field);
				
				// Only the input bound to paymentSummField gets a ValidationNumber; details must
				// then be non-null, since its totals are read.
				boolean is_sum_field = (field != null && field.name.equals(paymentSummField));
				ValidationNumber validation = null;
				if (is_sum_field) {
					validation = new ValidationNumber();
					validation.min     = (details.total_min_ == null) ? 0 : details.total_min_;
					// Example: total_min_ 10 and total_max_ null give min 10, max Double.MAX_VALUE
					// and a message that names only 10.00, formatted in the default locale.
					validation.max     = (details.total_max_ == null) ? Double.MAX_VALUE : details.total_max_;
					// With no upper bound the message names only the lower one.
					validation.message = "Сумма от " + String.format("%.2f р.", validation.min) + (details.total_max_ == null ? "" : " до " + String.format("%.2f р.", validation.max));
				}
				
				// An input whose field name matches nothing is still drawn, with a null field
				// passed in.
				input.drawForm(layout, activity, field, inputValidated_, userInputs, is_sum_field, validation, details);
			}
			
			// sets the valid state of every input
			getValidationErrors();

			// Replaces the activity's whole content with the outer layout.
			activity.setContentView(mlayout);
			
			return true;
		}
		
		return false;
	}
	
	private HashMap<String, String> getUserInputs(PaymentForm pf) {
		HashMap<String, String> userInputs = new HashMap<String,String>();
		// A later row with the same field key overwrites an earlier one.
		CloseableIterator<UserInput> it = pf.getUserInputs().iterator();
        try {
            while (it.hasNext()) {
            	UserInput userInput = it.next();
            	userInputs.put(userInput.getFieldKey(), userInput.getValue());
            }
        } finally {
        	// The iterator is closed even if reading fails; a close error is only logged.
        	try { it.close(); } catch (SQLException e) { Log.v("payments", "Exception (PaymentHistoryDetailedActivity): " + e.getMessage()); }
        }
		
        return userInputs;
	}
	
}

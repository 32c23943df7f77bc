/*
 * Drop-down input whose options come from a JSON object in the choices param: each key is the
 * value submitted and each value is the text shown. data_ and keys_ are parallel lists filled in
 * the JSON iteration order, so index i in one matches index i in the other. getValue maps the
 * selected text back to its key, and getShowValue returns the text itself.
 */
package ru.privevik.pay.forms.xml;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class InputChoice extends Input {
	private Spinner spinner_;
	private List<String> data_ = new ArrayList<String>();
	private List<String> keys_ = new ArrayList<String>();

	public Spinner getSpinner() {
		return spinner_;
	}
	
	public List<String> getData() {
		return data_;
	}
	
	public List<String> getKeys() {
		return keys_;
	}

	public String getValue() {
		String val = "";
		if((spinner_ != null) && (spinner_.getSelectedItem() != null)) {
			String selected = spinner_.getSelectedItem().toString();
			// Looks up by shown text with lastIndexOf, so when two keys share the same text the
			// later key is returned.
			int number = data_.lastIndexOf(selected);
			val = keys_.get(number);
		}
		
		return val;
	}
	
	public String getShowValue() {
		String val = "";
		if((spinner_ != null) && (spinner_.getSelectedItem() != null)) {
			String selected = spinner_.getSelectedItem().toString();
			int number = data_.lastIndexOf(selected);
			val = data_.get(number);
		}
		
		return val;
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
		
		data_.clear();
		keys_.clear();
		try {
			// If params or the choices param is missing, the exception is caught below and only
			// logged, so no spinner is added and getValue stays empty.
			JSONObject choices = new JSONObject(params.get("choices").value);
			
			for(Iterator<String> iter = choices.keys(); iter.hasNext();) {
			    String key = iter.next();
			    data_.add(choices.getString(key));
			    keys_.add(key);
			}
			
		
			spinner_ = new Spinner(context);
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, data_);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_.setAdapter(adapter);
			
			// A default param takes precedence over previously entered data; indexOf gives -1 for
			// an absent key, and that is passed to setSelection as is.
			if((params != null) && (params.get("default") != null) && (params.get("default").value != null)) {
				int number = keys_.indexOf(params.get("default").value);
				spinner_.setSelection(number);
			}
			else if(input_for_editing != null) {
				String input_data = input_for_editing.get(field.name);
				int number = keys_.indexOf(input_data);
				spinner_.setSelection(number);
			}
			
			r.addView(spinner_);
		} catch (Exception e) {
			// Any failure, including malformed JSON, is logged at verbose level and leaves the
			// input without a widget.
			Log.v("payments", "InputCHoice: " + e.toString());
		}
	}
}

/*
 * Stores one entered field value of a payment form in user_input, under the form's foreign key.
 * The constructor sets every column except paymentSum.
 */
package ru.privevik.pay.forms.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One value entered into a payment form, under its field key.
 */
@DatabaseTable(tableName = "user_input")
public class UserInput {

	@DatabaseField(generatedId = true)
	private Integer id;

	/**
	 * canBeNull = false, so an input cannot be inserted without its form.
	 */
	@DatabaseField(foreign = true, canBeNull = false)
	private PaymentForm paymentForm;

	@DatabaseField
	private Integer serviceId;

	@DatabaseField
	private String fieldName;

	@DatabaseField
	private String fieldKey;

	@DatabaseField
	private String value;

	@DatabaseField
	private String showValue;

	@DatabaseField
	private String paymentSum;

	UserInput() {
	}

	public UserInput(PaymentForm paymentForm, Integer serviceId, String fieldName, String fieldKey, String value, String showValue) {
		this.paymentForm = paymentForm;
		this.serviceId = serviceId;
		this.fieldName = fieldName;
		this.fieldKey = fieldKey;
		this.value = value;
		this.showValue = showValue;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public String getValue() {
		return value;
	}

	/**
	 * paymentSum has no setter, so this is null unless the object was read from a row holding the
	 * column.
	 */
	public String getPaymentSum() {
		return paymentSum;
	}
}

/*
 * Stores one name/value pair in service_property, tied to a payment form by a non-null foreign
 * column. It is built only through the three-argument constructor and declares no accessors.
 */
package ru.privevik.pay.forms.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named property of the service a payment form was filled for.
 */
@DatabaseTable(tableName = "service_property")
public class ServiceProperty {

	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField
	private String value;

	@DatabaseField
	private String name;

	@DatabaseField(foreign = true, canBeNull = false)
	private PaymentForm paymentForm;

	/**
	 * ORMLite uses this constructor when it reads rows.
	 */
	ServiceProperty() {
	}

	public ServiceProperty(String value, String name, PaymentForm paymentForm) {
		this.value = value;
		this.name = name;
		this.paymentForm = paymentForm;
	}
}

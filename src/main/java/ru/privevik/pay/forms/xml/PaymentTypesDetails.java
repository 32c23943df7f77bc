/*
 * Holds optional payment amount limits, overall and per method; a null Double means no limit.
 */
package ru.privevik.pay.forms.xml;

public class PaymentTypesDetails {
	
	public static final int METHOD_PHONE = 1;
	public static final int METHOD_CARD  = 2;

	/**
	 * Service reads only the totals here: a null min is taken as 0 and a null max as
	 * Double.MAX_VALUE.
	 */
	public Double total_min_ = null, total_max_ = null;
	public Double phone_min_ = null, phone_max_ = null;
	public Double card_min_  = null, card_max_  = null;
	
	public PaymentTypesDetails(Double total_min, Double total_max) {
		total_min_ = total_min;
		total_max_ = total_max;
	}
	
	public PaymentTypesDetails(Double total_min, Double total_max, Double phone_min, Double phone_max, Double card_min, Double card_max) {
		total_min_ = total_min;
		total_max_ = total_max;
		phone_min_ = phone_min;
		phone_max_ = phone_max;
		card_min_  = card_min;
		card_max_  = card_max;
	}
	
	@Override public String toString() { 
		// A null limit prints as null rather than as a number.
		return String.format("Total min: %.2f, total max: %.2f, phone min: %.2f, phone max: %.2f, card min: %.2f, card max: %.2f",
							 total_min_, total_max_, phone_min_, phone_max_, card_min_, card_max_);
	}
	
}

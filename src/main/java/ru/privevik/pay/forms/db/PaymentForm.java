/*
 * Maps one row of the payment_form table: a payment attempt with its service, amounts, transaction
 * outcome and time, plus two eagerly loaded child collections of user inputs and service
 * properties. The string constants name the columns so that queries elsewhere can refer to them.
 * The integer constants give the values stored in internalStatus, transactionStatus and
 * paymentType. A new object starts with internalStatus IN_PROGRESS, the only column besides the
 * generated id declared not-null. The class holds only data and accessors, and ORMLite fills its
 * annotated fields.
 */
package ru.privevik.pay.forms.db;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "payment_form")
public class PaymentForm {
	
	/**
	 * Values stored in internalStatus; existing history rows keep these numbers, so renumbering
	 * any of them changes how old rows are read.
	 */
	public static final int IN_PROGRESS = 0;
	public static final int IN_QUEUE = 1;
	public static final int SUCCESS = 2;
	public static final int FAILURE = 3;
	public static final int CANCELED = 4;
	public static final int IN_PROGRESS_WEB = 5; // раз 4 это "отменен", то избегаем коллизии

	/**
	 * A separate code set from internalStatus: 0 means success here but IN_PROGRESS there, so
	 * values from the two columns must not be compared with each other.
	 */
	public static final int TRANSACTION_STATUS_SUCCESS = 0;
	public static final int TRANSACTION_STATUS_CANCELED = -1;
	public static final int TRANSACTION_STATUS_WAIT = 2;
	
	/**
	 * Values for paymentType; the column is nullable, so a row may carry neither.
	 */
	public static final int PAYMENT_TYPE_MOBILE = 1;
	public static final int PAYMENT_TYPE_CARD = 2;
	
	/**
	 * These strings are used both in the annotations below and by queries; renaming one renames
	 * the column, and existing databases only pick that up through the version bump in
	 * DatabaseHelper.
	 */
	public static final String ID_FIELD = "id";
	public static final String INTERNAL_STATUS_FIELD_NAME = "internalStatus";
	public static final String PAYMENT_TYPE_FIELD = "paymentType";
	public static final String SERVICE_ID = "serviceId";
	
	public static final String TRANSACTION_ID = "transactionId";
	public static final String TRANSACTION_STATUS_FIELD_NAME = "transactionStatus";
	public static final String TRANSACTION_STATUS_TEXT = "statusText";

	public static final String PRICE_FIELD = "price";
	public static final String PRICE_TOTAL_FIELD = "priceTotal";
	public static final String PAYMENT_SUM_FIELD = "paymentSumField";
	
	public static final String DATE_FIELD = "date";
	
	public static final String PAYMENT_DETAILS = "paymentDetails";
	
	public static final String PAYMENT_SERVER_FIELD = "paymentServer";
	
	public static final String CLIENT_ID_FIELD = "clientIdField";
	public static final String SERVICE_LOGO = "serviceLogo";
	
	/**
	 * generatedId leaves id null until the row is created, after which ORMLite writes the
	 * database-assigned key back into this field.
	 */
	@DatabaseField(columnName = ID_FIELD, generatedId = true)
	private Integer id;
	
	/**
	 * Eager, so every query for a PaymentForm also loads its UserInput rows; on an object built in
	 * code the field stays null until ORMLite assigns a collection.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<UserInput> userInputs;
	
	@ForeignCollectionField(eager = true)
	private ForeignCollection<ServiceProperty> serviceProperties;
	
	@DatabaseField(columnName = DATE_FIELD, canBeNull = true)
	private Date date;
	
	@DatabaseField(columnName = PAYMENT_TYPE_FIELD, canBeNull = true)
	private Integer paymentType;
	
	/**
	 * The default keeps a freshly built form insertable; setting this to null would make the
	 * insert fail on the not-null column.
	 */
	@DatabaseField(columnName = INTERNAL_STATUS_FIELD_NAME, canBeNull = false)
	private Integer internalStatus = IN_PROGRESS;
	
	@DatabaseField(columnName = SERVICE_ID, canBeNull = true)
	private Integer serviceId;
	
	@DatabaseField(columnName = TRANSACTION_ID, canBeNull = true)
	private Integer transactionId;
	
	@DatabaseField(columnName = TRANSACTION_STATUS_FIELD_NAME, canBeNull = true)
	private Integer transactionStatus;
	
	@DatabaseField(columnName = TRANSACTION_STATUS_TEXT, canBeNull = true)
	private String statusText;
	
	/**
	 * Amounts are kept as text, so any arithmetic or comparison needs parsing by the caller.
	 */
	@DatabaseField(columnName = PRICE_FIELD, canBeNull = true)
	private String price;
	
	@DatabaseField(columnName = PRICE_TOTAL_FIELD, canBeNull = true)
	private String priceTotal;
	
	@DatabaseField(columnName = PAYMENT_SUM_FIELD, canBeNull = true)
	private String paymentSumField;
	
	@DatabaseField(columnName = PAYMENT_DETAILS, canBeNull = true)
	private String paymentDetails;
	
	@DatabaseField(columnName = PAYMENT_SERVER_FIELD, canBeNull = true)
	private String paymentServer;
	
	@DatabaseField(columnName = CLIENT_ID_FIELD, canBeNull = true)
	private String clientIdField;
	
	@DatabaseField(columnName = SERVICE_LOGO, canBeNull = true)
	private String serviceLogo;
	
	/**
	 * No columnName is given, so this and the next two columns take the Java field names.
	 */
	@DatabaseField
	private String serviceName;
	
	@DatabaseField
	private String serviceShortName;
	
	@DatabaseField
	private String phoneNumber;
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public ForeignCollection<UserInput> getUserInputs() {
		return userInputs;
	}
	public void setUserInputs(ForeignCollection<UserInput> userInputs) {
		this.userInputs = userInputs;
	}
	public ForeignCollection<ServiceProperty> getServiceProperties() {
		return serviceProperties;
	}
	public void setServiceProperties(ForeignCollection<ServiceProperty> serviceProperties) {
		this.serviceProperties = serviceProperties;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public Integer getPaymentType() {
		return paymentType;
	}
	public void setPaymentType(Integer paymentType) {
		this.paymentType = paymentType;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getServiceShortName() {
		return serviceShortName;
	}
	public void setServiceShortName(String serviceShortName) {
		this.serviceShortName = serviceShortName;
	}
	public Integer getInternalStatus() {
		return internalStatus;
	}
	public void setInternalStatus(Integer internalStatus) {
		this.internalStatus = internalStatus;
	}
	public Integer getServiceId() {
		return serviceId;
	}
	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public Integer getTransactionId() {
		return transactionId;
	}
	public void setTransactionId(Integer transactionId) {
		this.transactionId = transactionId;
	}
	public Integer getTransactionStatus() {
		return transactionStatus;
	}
	public void setTransactionStatus(Integer transactionStatus) {
		this.transactionStatus = transactionStatus;
	}
	public void setStatusText(String statusTextField) {
		this.statusText = statusTextField;
	}
	public String getStatusText() {
		return statusText;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getPrice() {
		return price;
	}
	public void setPriceTotal(String priceTotal) {
		this.priceTotal = priceTotal;
	}
	public void setPaymentSumField(String paymentSumField) {
		this.paymentSumField = paymentSumField;
	}
	public String getPriceTotal() {
		return priceTotal;
	}
	public String getPaymentSumField() {
		return paymentSumField;
	}
	public String getPaymentServer() {
		return paymentServer;
	}
	public void setPaymentServer(String paymentServer) {
		this.paymentServer = paymentServer;
	}
	/**
	 * The getter name does not mirror setClientIdField; ORMLite reads the annotated field
	 * directly, so persistence is unaffected.
	 */
	public String getClientIdFieldValue() {
		return clientIdField;
	}
	public void setClientIdField(String clientIdField) {
		this.clientIdField = clientIdField;
	}
	public String getPaymentDetails() {
		return paymentDetails;
	}
	public void setPaymentDetails(String paymentDetails) {
		this.paymentDetails = paymentDetails;
	}
	public String getServiceLogo() {
		return serviceLogo;
	}
	public void setServiceLogo(String serviceLogo) {
		this.serviceLogo = serviceLogo;
	}
	
}

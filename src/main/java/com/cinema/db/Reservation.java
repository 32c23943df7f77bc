/*
 * Maps one row of the reservation table through ORMLite. It holds a generated local key, the
 * service's identifiers (reservationId, transactionId, paymentFormId, partnerId) and payment and
 * reservation statuses. It also keeps copies of the showing: movie, cinema, address and
 * coordinates, price, poster and ticket links. Its seats are rows of reserved_seat, read together
 * with the reservation through the eager foreign collection.
 */
package com.cinema.db;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A reservation the cinema service confirmed, with its seats and the payment form that pays it.
 * Columns are named as the queries name them.
 */
@DatabaseTable(tableName = "reservation")
public class Reservation {

	/**
	 * Set by the database on insert, so it is null until the row is created; there is no setter.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private Integer id;

	/**
	 * Separate from id: the test reads reservationId 1 from the intent while id stays the local
	 * row key.
	 */
	@DatabaseField(columnName = "reservationId")
	private Integer reservationId;

	@DatabaseField(columnName = "transactionId")
	private String transactionId;

	/**
	 * No accessor is declared, so only ORMLite and queries on this column touch it.
	 */
	@DatabaseField(columnName = "paymentFormId")
	private Integer paymentFormId;

	/**
	 * Only a getter exists, so the value comes from a stored row.
	 */
	@DatabaseField(columnName = "partnerId")
	private String partnerId;

	@DatabaseField(columnName = "paymentStatus")
	private String paymentStatus;

	@DatabaseField(columnName = "reservationStatus")
	private String reservationStatus;

	/**
	 * date and dateString are set independently; nothing here keeps them in step.
	 */
	@DatabaseField(columnName = "date")
	private Date date;

	/**
	 * Fields without columnName use the field name as their column name.
	 */
	@DatabaseField
	private String dateString;

	@DatabaseField
	private String statusText;

	/**
	 * A primitive int, so a reservation never given a status stores 0 rather than null, unlike the
	 * Integer fields.
	 */
	@DatabaseField
	private int operationStatus;

	@DatabaseField
	private String address;

	/**
	 * latitude and longitude are primitives that default to 0.0 when never set.
	 */
	@DatabaseField
	private double latitude;

	@DatabaseField
	private double longitude;

	/**
	 * Kept as text, exactly as it was set.
	 */
	@DatabaseField
	private String price;

	@DatabaseField
	private Integer movieId;

	@DatabaseField
	private String movieTitle;

	@DatabaseField
	private Integer cinemaId;

	@DatabaseField
	private String cinemaName;

	@DatabaseField
	private Integer scheduleId;

	@DatabaseField
	private String phone;

	@DatabaseField
	private String email;

	@DatabaseField
	private String reservationCode;

	@DatabaseField
	private String ticketURL;

	@DatabaseField
	private String posterURL;

	/**
	 * eager = true: reading a reservation also reads all its reserved_seat rows into this
	 * collection.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<ReservedSeat> reservedSeats;

	public Integer getId() { return id; }
	public Integer getReservationId() { return reservationId; }
	public void setReservationId(Integer reservationId) { this.reservationId = reservationId; }
	public String getTransactionId() { return transactionId; }
	public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
	public String getPartnerId() { return partnerId; }
	public String getPaymentStatus() { return paymentStatus; }
	public void setPaymentStatus(String paymentStatus) { this.paymentStatus = paymentStatus; }
	public void setReservationStatus(String reservationStatus) { this.reservationStatus = reservationStatus; }
	public Date getDate() { return date; }
	public void setDate(Date date) { this.date = date; }
	public String getDateString() { return dateString; }
	public void setDateString(String dateString) { this.dateString = dateString; }
	public void setStatusText(String statusText) { this.statusText = statusText; }
	public void setOperationStatus(int operationStatus) { this.operationStatus = operationStatus; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public String getPrice() { return price; }
	public void setPrice(String price) { this.price = price; }
	public void setMovieId(Integer movieId) { this.movieId = movieId; }
	public String getMovieTitle() { return movieTitle; }
	public void setMovieTitle(String movieTitle) { this.movieTitle = movieTitle; }
	public Integer getCinemaId() { return cinemaId; }
	public void setCinemaId(Integer cinemaId) { this.cinemaId = cinemaId; }
	public String getCinemaName() { return cinemaName; }
	public void setCinemaName(String cinemaName) { this.cinemaName = cinemaName; }
	public Integer getScheduleId() { return scheduleId; }
	public void setScheduleId(Integer scheduleId) { this.scheduleId = scheduleId; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public void setEmail(String email) { this.email = email; }
	public String getReservationCode() { return reservationCode; }
	public void setReservationCode(String reservationCode) { this.reservationCode = reservationCode; }
	public void setTicketURL(String ticketURL) { this.ticketURL = ticketURL; }
	public String getPosterURL() { return posterURL; }
	public void setPosterURL(String posterURL) { this.posterURL = posterURL; }
	/**
	 * This is the live ORMLite collection, so adding a seat through it inserts a reserved_seat
	 * row.
	 */
	public ForeignCollection<ReservedSeat> getReservedSeats() { return reservedSeats; }
}

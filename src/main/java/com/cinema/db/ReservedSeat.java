/*
 * Stores one seat of a reservation in reserved_seat. The row points to its parent through a
 * foreign column that holds the reservation's id. These rows are what Reservation's eager
 * collection loads.
 */
package com.cinema.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One seat of a stored reservation.
 */
@DatabaseTable(tableName = "reserved_seat")
public class ReservedSeat {

	@DatabaseField(generatedId = true)
	private Integer id;

	/**
	 * canBeNull = false, and the stored value is the parent's generated id. A seat can therefore
	 * only be inserted after its reservation has been created and has an id.
	 */
	@DatabaseField(foreign = true, canBeNull = false)
	private Reservation reservation;

	@DatabaseField
	private String seatCaption;

	@DatabaseField
	private String seatPrice;

	@DatabaseField
	private Integer hallId;

	@DatabaseField
	private String hallName;

	@DatabaseField
	private Integer sectionId;

	@DatabaseField
	private String sectionName;

	@DatabaseField
	private Integer seatId;

	/**
	 * Stored under the column seatRow instead of the field's own name, row.
	 */
	@DatabaseField(columnName = "seatRow")
	private String row;

	@DatabaseField
	private String number;

	/**
	 * ORMLite uses this package-private constructor to build objects when it reads rows.
	 */
	ReservedSeat() {
	}

	/**
	 * The seat's reservation is fixed here; every other field comes from a setter.
	 */
	public ReservedSeat(Reservation reservation) {
		this.reservation = reservation;
	}

	public void setSeatCaption(String seatCaption) { this.seatCaption = seatCaption; }
	public String getSeatPrice() { return seatPrice; }
	public void setSeatPrice(String seatPrice) { this.seatPrice = seatPrice; }
	public void setHallId(Integer hallId) { this.hallId = hallId; }
	public String getHallName() { return hallName; }
	public void setHallName(String hallName) { this.hallName = hallName; }
	public void setSectionId(Integer sectionId) { this.sectionId = sectionId; }
	public void setSectionName(String sectionName) { this.sectionName = sectionName; }
	public void setSeatId(Integer seatId) { this.seatId = seatId; }
	public String getRow() { return row; }
	public void setRow(String row) { this.row = row; }
	public String getNumber() { return number; }
	public void setNumber(String number) { this.number = number; }
}

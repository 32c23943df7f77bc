/*
 * Wraps a Reservation for list display. It orders reservations by calendar day, ignoring time of
 * day, and labels each with its date as a two-digit day, full month name and four-digit year in
 * the default locale. ListItemContainer uses the ordering to sort and the label as its group key.
 */
package com.cinema;

import com.cinema.db.Reservation;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ListItemObject implements ListItemInterface {
	/**
	 * SimpleDateFormat keeps internal state, so each item holds its own instance.
	 */
	private Format df = new SimpleDateFormat("dd MMMM yyyy");
	private Reservation reservation;
	
	ListItemObject(Reservation reservation ) {
		this.reservation = reservation;
	}
	
	@Override
	public int compareTo(Object o) {	
		// A null argument, or one without a reservation, ranks below this item, so in the
		// container's reversed order it lands last.
		if( o == null || ( (ListItemObject) o ).getReservation() == null ) {
			return 1;			
		} else {
			ListItemObject c = (ListItemObject) o;
		
			/**
			 * Сравнение по дню года
			 */
			Date dateComp = c.getReservation().getDate();
			Calendar calComp = Calendar.getInstance();
			calComp.setTime( dateComp );
	
			Date dateThis = this.getReservation().getDate();
			Calendar calThis = Calendar.getInstance();
			calThis.setTime( dateThis );
	
			// The year is compared first, then the day of year, so 31 December ranks below
			// 1 January of the next year.
			int yearThis = calThis.get(Calendar.YEAR);
			int yearComp = calComp.get(Calendar.YEAR);
			if( yearThis != yearComp ) return yearThis < yearComp ? -1 : 1;
			int calDateThis = calThis.get(Calendar.DAY_OF_YEAR);
			int calDateCom = calComp.get(Calendar.DAY_OF_YEAR);
			
			if( calDateThis < calDateCom ) return -1;
			if( calDateThis > calDateCom ) return 1;
			// Two reservations on the same day at different times compare as equal.
			return 0;
		}	
	}

	public Reservation getReservation() {
		return this.reservation;
	}
	
	public String getDateString() {
		// Items on the same day yield equal strings, which is what lets the container group them.
		return df.format( this.reservation.getDate() );
	}

}

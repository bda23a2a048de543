/*
 * Models an event with a start date and an end date, on top of the type and name from Event.
 */
package com.talrero.sc.calendar;

import java.util.Date;

/**
 * An event spanning the period from a start date to an end date.
 *
 */

public class PeriodEvent extends Event {
	
	private static final long serialVersionUID = -3448437615973552553L;
	
	private Date startDate;
	private Date endDate;

	public PeriodEvent(final Date dateStart, final Date dateEnd) {
		this.startDate = dateStart;
		this.endDate = dateEnd;
	}

	public PeriodEvent() {
		super();
	}
	
	public PeriodEvent(final String type, final String name, final Date dateStart, final Date dateEnd) {
		super(type, name);
		this.startDate = dateStart;
		this.endDate = dateEnd;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(final Date dateEnd) {
		this.endDate = dateEnd;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(final Date dateStart) {
		this.startDate = dateStart;
	}

	/**
	 * Compares only the two dates and ignores type and name, so a Holiday and a plain PeriodEvent
	 * spanning the same dates are equal. A null start or end date on this object throws
	 * NullPointerException.
	 */
	public boolean equals(final Object obj) {
		if (!(obj instanceof PeriodEvent)) {
			return false;
		}

		final PeriodEvent event = (PeriodEvent) obj;

		return (this.startDate.equals(event.startDate) && this.endDate.equals(event.getEndDate()));
	}
	
	/**
	 * Both bounds are inclusive: with start 09:00 and end 17:00, both 09:00 and 17:00 are
	 * included. If either bound is null, the method returns false.
	 */
	public boolean includes(final Date date) {
		if (this.startDate == null || this.endDate == null) {
			return false;
		}
		return ((this.startDate.before(date) && this.endDate.after(date)) || this.startDate.equals(date) || this.endDate.equals(date));
	}

	@Override
	public String toString() {
		return "PeriodEvent [getEndDate()=" + getEndDate() + ", getStartDate()=" + getStartDate() + "]";
	}

}

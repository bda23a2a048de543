package com.talrero.sc.calendar;

import java.util.Date;

/**
 * A Holiday is a named period event.
 * 
 * The end date is derived from the start date plus a duration in days.
 */
public class Holiday extends PeriodEvent {

	int duration;
	private static final long serialVersionUID = 6533570903804633658L;

	public Holiday() {
		this.setType("Holiday");
	}
	
	public Holiday(String name, Date date, int duration) {
		this.setType("Holiday");
		this.setName(name);
		this.setStartDate(date);
		// Must follow setStartDate, because setDuration derives the end date from the start date.
		this.setDuration(duration);
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * A null start date throws a NullPointerException. The end date is start plus duration ×
	 * 86,400,000 ms, e.g. 2 days adds 172,800,000 ms; the calendar evaluator instead ends a
	 * holiday at the same wall-clock time duration days later in the calendar's time zone.
	 */
	public void setDuration(int duration) {
		this.duration = duration;
		this.setEndDate(new Date(this.getStartDate().getTime() + (duration*86400L*1000)));
	}
	
}

/*
 * Immutable working span of one weekday, with start and end each given as hour and minute.
 * Equality and hash cover all five fields, so two spans with the same values are interchangeable
 * in collections.
 */
package com.talrero.sc.calendar;

import java.io.Serializable;

/**
 * The working hours of one day of the week. The day uses java.util.Calendar.DAY_OF_WEEK
 * numbering (1 = Sunday).
 */
public class Workday implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructor checks no ranges; any int for day, hour or minute is kept as given.
	 */
	private final int day;
	private final int startHour;
	private final int startMinute;
	private final int endHour;
	private final int endMinute;

	public Workday(final int day, final int startHour, final int startMinute, final int endHour, final int endMinute) {
		this.day = day;
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
	}

	public int getDay() {
		return day;
	}

	public int getStartHour() {
		return startHour;
	}

	public int getStartMinute() {
		return startMinute;
	}

	public int getEndHour() {
		return endHour;
	}

	public int getEndMinute() {
		return endMinute;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof Workday)) {
			return false;
		}
		final Workday w = (Workday) obj;
		return day == w.day && startHour == w.startHour && startMinute == w.startMinute && endHour == w.endHour
				&& endMinute == w.endMinute;
	}

	@Override
	public int hashCode() {
		// Example: Workday(2, 9, 0, 12, 0) hashes to ((((2*31+9)*31+0)*31+12)*31+0) = 2115533.
		return (((day * 31 + startHour) * 31 + startMinute) * 31 + endHour) * 31 + endMinute;
	}
}

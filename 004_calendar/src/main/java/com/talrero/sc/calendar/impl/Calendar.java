/*
 * Holds the state shared by the in-process calendars and gives them value equality over id, type,
 * alias, name and time zone. The builder reference is transient and left out of equals and
 * hashCode, so a deserialized calendar has a null builder yet still equals the one it came from.
 */
package com.talrero.sc.calendar.impl;

import com.talrero.sc.calendar.ICalendar;

import java.util.Objects;

/**
 * Base of the in-process calendars: identity, type, alias, name and time zone. The builder that
 * made the calendar is not serialized.
 */
public abstract class Calendar implements ICalendar {

	private static final long serialVersionUID = 1L;

	protected transient CalendarBuilder builder;
	protected String id;
	protected int type;
	protected String alias;
	protected String name;
	protected String timeZone;

	protected Calendar(CalendarBuilder builder, String id, int type, String alias, String name, String timeZone) {
		this.builder = builder;
		this.id = id;
		this.type = type;
		this.alias = alias;
		this.name = name;
		this.timeZone = timeZone;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	@Override
	public boolean equals(Object obj) {
		// Any Calendar subclass passes this check, and no subclass state is compared here. Two
		// calendars of different subclasses are equal when the five base fields match.
		if (!(obj instanceof Calendar)) {
			return false;
		}
		Calendar c = (Calendar) obj;
		return type == c.type && Objects.equals(id, c.id) && Objects.equals(alias, c.alias)
				&& Objects.equals(name, c.name) && Objects.equals(timeZone, c.timeZone);
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null fields, matching the null-tolerant Objects.equals comparisons
		// above.
		return Objects.hash(id, type, alias, name, timeZone);
	}
}

package com.talrero.sc.calendar;

import java.io.Serializable;

/**
 * A calendar event with a type (such as "Holiday", "Busy" or "Out of the office") and a name.
 */
public class Event implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String name;

	public Event() {
	}

	public Event(final String type, final String name) {
		this.type = type;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}
}

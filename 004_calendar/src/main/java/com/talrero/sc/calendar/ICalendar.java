/*
 * Declares the serializable calendar model, read by ID, type, name, alias and time zone, with
 * name, alias and time zone writable.
 */
package com.talrero.sc.calendar;

import java.io.Serializable;

public interface ICalendar extends Serializable {
	
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_WORKDAY = 2;
	
	public String getID();
	public int getType();	
	public String getName();
	public String getAlias();
	public String getTimeZone();

	public void setTimeZone(String timeZone);
	public void setName(String name);
	public void setAlias(String alias);
}

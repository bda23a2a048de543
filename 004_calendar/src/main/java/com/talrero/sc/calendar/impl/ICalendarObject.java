/*
 * Cache slot on a portal thing for its built calendar, used by CalendarManager.
 */
package com.talrero.sc.calendar.impl;

import com.talrero.sc.calendar.ICalendar;

public interface ICalendarObject {

	ICalendar getCalendar();

	void setCalendar(ICalendar calendar);

}

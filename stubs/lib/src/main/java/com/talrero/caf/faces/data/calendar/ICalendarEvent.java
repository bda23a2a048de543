// Stand-in for the CAF faces calendar event (com.talrero.caf.faces.data.calendar), which can't be
// had here.
package com.talrero.caf.faces.data.calendar;

import java.util.Date;

public interface ICalendarEvent {
    Date getStart();

    Date getEnd();

    boolean isAllDay();

    String getTitle();

    String getDescription();

    String getStyle();
}

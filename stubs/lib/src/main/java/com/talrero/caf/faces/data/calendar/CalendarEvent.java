// Stand-in for the CAF faces calendar event (com.talrero.caf.faces.data.calendar), which can't be
// had here: a plain value.
package com.talrero.caf.faces.data.calendar;

import java.util.Date;

public class CalendarEvent implements ICalendarEvent {
    private final Date start;
    private final Date end;
    private final boolean allDay;
    private final String title;
    private final String description;
    private final String style;

    private CalendarEvent(Date start, Date end, boolean allDay, String title, String description, String style) {
        this.start = start;
        this.end = end;
        this.allDay = allDay;
        this.title = title;
        this.description = description;
        this.style = style;
    }

    public static ICalendarEvent create(Date start, Date end, boolean allDay, String title, String description,
            String style) {
        return new CalendarEvent(start, end, allDay, title, description, style);
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStyle() {
        return style;
    }
}

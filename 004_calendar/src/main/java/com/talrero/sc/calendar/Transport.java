/*
 * Names the calendar system transports; the factory parses them with valueOf, so the names must
 * match exactly.
 */
package com.talrero.sc.calendar;

public enum Transport {
    INPROC,
    UM,
    REST
}

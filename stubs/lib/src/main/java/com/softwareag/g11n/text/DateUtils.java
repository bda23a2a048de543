// Stand-in for the globalization library's date helpers (outside code): ISO 8601 with milliseconds over java.time.
package com.softwareag.g11n.text;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;

public class DateUtils {
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final DateTimeFormatter PARSE = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
            .appendPattern("[XXX][XX][X]").toFormatter();

    public static String get8601String(Date date) {
        return FORMAT.format(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    public static Date get8601Date(String text) throws ParseException {
        try {
            return Date.from(OffsetDateTime.parse(text.trim(), PARSE).toInstant());
        } catch (DateTimeParseException e) {
            throw new ParseException(text, e.getErrorIndex());
        }
    }
}

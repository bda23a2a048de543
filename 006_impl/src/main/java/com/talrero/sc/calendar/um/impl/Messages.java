/*
 * Holds the message keys used in the UM resource bundle; these values are keys into that bundle,
 * not message text.
 */
package com.talrero.sc.calendar.um.impl;

@SuppressWarnings("javadoc")
public class Messages {

    public static final String ERROR_KEY = "001";
    public static final String MESSAGE_KEY = "002";
    /**
     * "003" keys both the log messages in CalendarManager and the default text of
     * CalendarUmException(Throwable).
     */
    public static final String UnexpectedErrorMsg = "003";
    public static final String UnexpectedError = "004";
    public static final String MissingConnectionFactory = "005";
    public static final String ReplyMsgTimedout = "006";
    public static final String UnexpectedResponseMsgType = "007";

}

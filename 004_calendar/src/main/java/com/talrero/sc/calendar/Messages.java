/*
 * Holds the resource-bundle keys used by CalendarException and by the calendar system factory's
 * journal logger.
 */
package com.talrero.sc.calendar;

public class Messages {

	/**
	 * 	Message keys looked up in the CalendarResources bundle.
	 */
	public static final String ERROR_KEY = "001";
	public static final String MESSAGE_KEY = "002";
	/**
	 * CalendarException(Throwable) uses this key, with the root cause's localized message as its
	 * one substitution.
	 */
	public static final String UnexpectedErrorMsg = "003";
	public static final String UnexpectedError = "004";
	public static final String InvalidObjectID = "005";
	public static final String MWServerNotInitialized = "006";
	public static final String CalendarAliasExists = "007";
	public static final String RequiredSystemPropertyIsMissing = "008";
	public static final String TransportSelected = "009";
	public static final String NoTransportFound = "010";
	
}

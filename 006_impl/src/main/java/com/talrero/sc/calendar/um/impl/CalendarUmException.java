/*
 * Builds calendar exceptions whose text is looked up by key in the UM resource bundle, loaded
 * through this class's class loader. Each constructor that takes a cause stores the deepest cause
 * in the chain rather than the one passed in.
 */
package com.talrero.sc.calendar.um.impl;

import com.talrero.sc.calendar.CalendarException;

@SuppressWarnings("javadoc")
public class CalendarUmException extends CalendarException {

    private static final long serialVersionUID = 4228748454698199034L;

    private static final String RESOURCES_BASENAME = "com.talrero.sc.calendar.um.impl.CalendarUmResources";

    public CalendarUmException(String msgKey, Object[] msgSubstitutions, Throwable rootCause) {
	super(msgKey, msgSubstitutions, getRootCause(rootCause), RESOURCES_BASENAME, CalendarUmException.class.getClassLoader());
    }
    public CalendarUmException(String msgKey, Throwable rootCause) {
	super(msgKey, getRootCause(rootCause), RESOURCES_BASENAME, CalendarUmException.class.getClassLoader());
    }
    public CalendarUmException(String msgKey, Object[] msgSubstitutions) {
	super(msgKey, msgSubstitutions, RESOURCES_BASENAME, CalendarUmException.class.getClassLoader());
    }
    public CalendarUmException(String msgKey) {
	super(msgKey, RESOURCES_BASENAME, CalendarUmException.class.getClassLoader());
    }
    /**
     * Uses key "003" with the deepest cause's localized message as the only substitution.
     */
    public CalendarUmException(Throwable rootCause) {
	// use the root cause localized message as the content substitution for the exception message.
	super("003", new Object [] {getRootCause(rootCause).getLocalizedMessage()}, getRootCause(rootCause), RESOURCES_BASENAME, CalendarUmException.class.getClassLoader());
    }
    
    /**
     * Follows getCause to the end, e.g. A caused by B caused by C returns C; a null argument
     * throws NullPointerException.
     */
    private static Throwable getRootCause(Throwable e) {
	Throwable t = e;
	while (t.getCause() != null) {
	    t = t.getCause();
	}
	return t;
    }
}

/*
 * Carries calendar errors as localized message keys, resolved against the calendar resource bundle
 * loaded through this class's own class loader. The public constructors fix that bundle, and the
 * protected ones let subclasses name their own bundle and loader. Each public constructor that
 * takes a cause stores that cause's innermost cause rather than the cause itself.
 */
package com.talrero.sc.calendar;

import com.talrero.sc.l10n.LocalizedException;

public class CalendarException extends LocalizedException {
	private static final long serialVersionUID = 4228748454698199034L;

	private static final String RESOURCES_BASENAME = "com.talrero.sc.calendar.CalendarResources";

	/**
	 * The rootCause argument must not be null, because getRootCause calls getCause on it.
	 */
	public CalendarException(final String msgKey, final Object[] msgSubstitutions, final Throwable rootCause) {
		super(msgKey, msgSubstitutions, getRootCause(rootCause), RESOURCES_BASENAME, CalendarException.class.getClassLoader());
	}

	public CalendarException(final String msgKey, final Throwable rootCause) {
		super(msgKey, getRootCause(rootCause), RESOURCES_BASENAME, CalendarException.class.getClassLoader());
	}

	public CalendarException(final String msgKey, final Object[] msgSubstitutions) {
		super(msgKey, msgSubstitutions, RESOURCES_BASENAME, CalendarException.class.getClassLoader());
	}

	public CalendarException(final String msgKey) {
		super(msgKey, RESOURCES_BASENAME, CalendarException.class.getClassLoader());
	}

	/**
	 * Construct an Exception from another exception, using the message of its innermost cause
	 * @param e the exception to wrap
	 */
	public CalendarException(Throwable e) {
		// The single substitution is the innermost cause's localized message, and that innermost
		// cause becomes the chained cause. For example, a wrapper around an IOException stores the
		// IOException. getRootCause walks the chain twice here, once for the message and once for
		// the cause.
		super(Messages.UnexpectedErrorMsg, new Object[]{getRootCause(e).getLocalizedMessage()}, getRootCause(e), RESOURCES_BASENAME, CalendarException.class.getClassLoader());
	}

	/**
	 * Unlike the public constructors, the protected ones pass the cause through unchanged without
	 * unwrapping it.
	 */
	protected CalendarException(final String msgKey, final Object[] msgSubstitutions, final Throwable rootCause, final String resourcesBasename, final ClassLoader classLoader) {
		super(msgKey, msgSubstitutions, rootCause, resourcesBasename, classLoader);
	}

	protected CalendarException(final String msgKey, final Throwable rootCause, final String resourcesBasename, final ClassLoader classLoader) {
		super(msgKey, rootCause, resourcesBasename, classLoader);
	}

	protected CalendarException(final String msgKey, final Object[] msgSubstitutions, final String resourcesBasename, final ClassLoader classLoader) {
		super(msgKey, msgSubstitutions, resourcesBasename, classLoader);
	}

	protected CalendarException(final String msgKey, final String resourcesBasename, final ClassLoader classLoader) {
		super(msgKey, resourcesBasename, classLoader);
	}
	
	/**
	 * Follows getCause until it returns null, so a throwable with no cause returns itself.
	 */
	private static Throwable getRootCause(Throwable e) {
		Throwable t = e;
		while (t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}

}

/*
 * Checked exception that carries only an optional message and adds no fields.
 */
package com.talrero.sc.logging.log4j;

public class NullEventException extends Exception {

	public NullEventException() {
		super();
	}

	/**
	 * @param message
	 */
	public NullEventException(String message) {
		super(message);
	}
}

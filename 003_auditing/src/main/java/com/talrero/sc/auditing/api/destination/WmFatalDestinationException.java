package com.talrero.sc.auditing.api.destination;

/**
 * Adds no state or behaviour. Callers can tell it apart from WmTransientDestinationException only
 * by its type, so catch blocks must order the subclasses before WmAuditDestinationException.
 */
public class WmFatalDestinationException extends WmAuditDestinationException {

	/**
	 * version UID
	 */
	private static final long	serialVersionUID	= 1215L;

	/**
	 * @param msgKey
	 * @param src
	 */
	public WmFatalDestinationException(String msgKey, Class src) {
		// Each constructor forwards to the matching superclass overload; src names the class
		// raising the error.
		super(msgKey, src);
	}

	/**
	 * @param msgKey
	 * @param err
	 * @param src
	 */
	public WmFatalDestinationException(String msgKey, Throwable err, Class src) {
		super(msgKey, err, src);
	}

	/**
	 * @param msgKey
	 * @param param
	 * @param src
	 */
	public WmFatalDestinationException(String msgKey, Object param, Class src) {
		super(msgKey, param, src);
	}

	/**
	 * @param msgKey
	 * @param params
	 * @param src
	 */
	public WmFatalDestinationException(String msgKey, Object[] params, Class src) {
		super(msgKey, params, src);
	}

	/**
	 * @param msgKey
	 * @param param
	 * @param err
	 * @param src
	 */
	public WmFatalDestinationException(String msgKey, Object param,
			Throwable err, Class src) {
		super(msgKey, param, err, src);
	}

	/**
	 * @param msgKey
	 * @param params
	 * @param err
	 * @param src
	 */
	public WmFatalDestinationException(String msgKey, Object[] params,
			Throwable err, Class src) {
		super(msgKey, params, err, src);
	}

}

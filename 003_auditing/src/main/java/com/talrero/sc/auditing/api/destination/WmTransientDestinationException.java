package com.talrero.sc.auditing.api.destination;

/**
 * Adds no state or behaviour. It is distinguished from WmFatalDestinationException only by its
 * type, so a catch of WmAuditDestinationException placed first would swallow it.
 */
public class WmTransientDestinationException extends WmAuditDestinationException {

	/**
	 * version UID
	 */
	private static final long	serialVersionUID	= 1215L;

	/**
	 * @param msgKey
	 * @param src
	 */
	public WmTransientDestinationException(String msgKey, Class src) {
		// Each constructor forwards to the matching superclass overload; use an overload with
		// Throwable to keep the cause.
		super(msgKey, src);
	}

	/**
	 * @param msgKey
	 * @param err
	 * @param src
	 */
	public WmTransientDestinationException(String msgKey, Throwable err,
			Class src) {
		super(msgKey, err, src);
	}

	/**
	 * @param msgKey
	 * @param param
	 * @param src
	 */
	public WmTransientDestinationException(String msgKey, Object param, Class src) {
		super(msgKey, param, src);
	}

	/**
	 * @param msgKey
	 * @param params
	 * @param src
	 */
	public WmTransientDestinationException(String msgKey, Object[] params,
			Class src) {
		super(msgKey, params, src);
	}

	/**
	 * @param msgKey
	 * @param param
	 * @param err
	 * @param src
	 */
	public WmTransientDestinationException(String msgKey, Object param,
			Throwable err, Class src) {
		super(msgKey, param, err, src);
	}

	/**
	 * @param msgKey
	 * @param params
	 * @param err
	 * @param src
	 */
	public WmTransientDestinationException(String msgKey, Object[] params,
			Throwable err, Class src) {
		super(msgKey, params, err, src);
	}

}

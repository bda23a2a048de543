package com.talrero.sc.auditing.api.destination;

import com.talrero.sc.auditing.api.WmAuditException;

/**
 * WmAuditDestinationException defines an exception class intended
 * specifically for problems occurring as a result of operations performed
 * by an IWmAuditDestinationAdmin (and implementations)
 * 
 */
public class WmAuditDestinationException extends WmAuditException {

	/**
	 * version UID
	 */
	private static final long	serialVersionUID	= 1215L;

	/**
	 * All six constructors pass their arguments unchanged to WmAuditException.
	 * WmFatalDestinationException and WmTransientDestinationException mirror each overload, so a
	 * signature change here must be repeated in both.
	 */
	public WmAuditDestinationException(
		String msgKey,
		Class src
		)
	{
		super(msgKey, src);
	}

	public WmAuditDestinationException(
		String msgKey,
		Throwable err,
		Class src
		)
	{
		super(msgKey, err, src);
	}

	public WmAuditDestinationException(
		String msgKey,
		Object param,
		Class src
		)
	{
		super(msgKey, param, src);
	}

	public WmAuditDestinationException(
		String msgKey,
		Object[] params,
		Class src
		)
	{
		super(msgKey, params, src);
	}

	public WmAuditDestinationException(
		String msgKey,
		Object param,
		Throwable err,
		Class src
		)
	{
		super(msgKey, param, err, src);
	}

	public WmAuditDestinationException(
		String msgKey,
		Object[] params,
		Throwable err,
		Class src
		)
	{
		super(msgKey, params, err, src);
	}	
}

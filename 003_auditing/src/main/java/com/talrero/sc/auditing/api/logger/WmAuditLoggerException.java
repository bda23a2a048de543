package com.talrero.sc.auditing.api.logger;

import com.talrero.sc.auditing.api.WmAuditException;

/**
 * WmAuditLoggerException defines an exception class intended
 * specifically for problems occurring as a result of operations performed
 * by classes implementing the IWmAuditLogger interface
 * 
 */
public class WmAuditLoggerException extends WmAuditException {

	/**
	 * version UID
	 */
	private static final long	serialVersionUID	= 1215L;

	/**
	 * Constructors forward unchanged to WmAuditException. Use an overload taking Throwable to keep
	 * the cause, and one taking Object or Object[] for message parameters.
	 */
	public WmAuditLoggerException(
		String msgKey,
		Class src
		)
	{
		super(msgKey, src);
	}

	public WmAuditLoggerException(
		String msgKey,
		Throwable err,
		Class src
		)
	{
		super(msgKey, err, src);
	}

	public WmAuditLoggerException(
		String msgKey,
		Object param,
		Class src
		)
	{
		super(msgKey, param, src);
	}

	public WmAuditLoggerException(
		String msgKey,
		Object[] params,
		Class src
		)
	{
		super(msgKey, params, src);
	}

	public WmAuditLoggerException(
		String msgKey,
		Object param,
		Throwable err,
		Class src
		)
	{
		super(msgKey, param, err, src);
	}

	public WmAuditLoggerException(
		String msgKey,
		Object[] params,
		Throwable err,
		Class src
		)
	{
		super(msgKey, params, err, src);
	}	
}

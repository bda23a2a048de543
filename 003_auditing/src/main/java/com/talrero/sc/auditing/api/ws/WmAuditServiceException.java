package com.talrero.sc.auditing.api.ws;

import com.talrero.sc.auditing.api.WmAuditException;

/**
 * WmAuditServiceException defines an exception class intended
 * specifically for problems occurring as a result of operations performed
 * by classes implementing the various audit framework service interfaces 
 * 
 */
public class WmAuditServiceException extends WmAuditException {

	/**
	 * version UID
	 */
	private static final long	serialVersionUID	= 1215L;

	public WmAuditServiceException()
	{
		// Uses the message key "unknown" with this class as source, so the instance always has a
		// key and a source.
		this("unknown", WmAuditServiceException.class);
	}
	
	public WmAuditServiceException(
		String msgKey,
		Class<?> src
		)
	{
		super(msgKey, src);
	}

	public WmAuditServiceException(
		String msgKey,
		Throwable err,
		Class<?> src
		)
	{
		super(msgKey, err, src);
	}

	public WmAuditServiceException(
		String msgKey,
		Object param,
		Class<?> src
		)
	{
		super(msgKey, param, src);
	}

	public WmAuditServiceException(
		String msgKey,
		Object[] params,
		Class<?> src
		)
	{
		super(msgKey, params, src);
	}

	public WmAuditServiceException(
		String msgKey,
		Object param,
		Throwable err,
		Class<?> src
		)
	{
		super(msgKey, param, err, src);
	}

	public WmAuditServiceException(
		String msgKey,
		Object[] params,
		Throwable err,
		Class<?> src
		)
	{
		super(msgKey, params, err, src);
	}	
}

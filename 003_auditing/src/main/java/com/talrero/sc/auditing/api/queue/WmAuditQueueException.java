package com.talrero.sc.auditing.api.queue;

import com.talrero.sc.auditing.api.WmAuditException;

/**
 * WmAuditQueueException defines an exception class intended
 * specifically for problems occurring as a result of operations performed
 * by classes implementing the IWmAuditQueueAdmin interface
 * 
 */
public class WmAuditQueueException extends WmAuditException 
{

	/**
	 * version UID
	 */
	
	
	private static final long	serialVersionUID	= 1215L;

	/**
	 * Constructors forward unchanged to WmAuditException. Here src is typed Class<?> rather than
	 * raw Class, which changes only compile-time warnings, not behaviour.
	 */
	public WmAuditQueueException(
		String msgKey,
		Class<?> src
		)
	{
		super(msgKey, src);
	}

	public WmAuditQueueException(
		String msgKey,
		Throwable err,
		Class<?> src
		)
	{
		super(msgKey, err, src);
	}

	public WmAuditQueueException(
		String msgKey,
		Object param,
		Class<?> src
		)
	{
		super(msgKey, param, src);
	}

	public WmAuditQueueException(
		String msgKey,
		Object[] params,
		Class<?> src
		)
	{
		super(msgKey, params, src);
	}

	public WmAuditQueueException(
		String msgKey,
		Object param,
		Throwable err,
		Class<?> src
		)
	{
		super(msgKey, param, err, src);
	}

	public WmAuditQueueException(
		String msgKey,
		Object[] params,
		Throwable err,
		Class<?> src
		)
	{
		super(msgKey, params, err, src);
	}	
}

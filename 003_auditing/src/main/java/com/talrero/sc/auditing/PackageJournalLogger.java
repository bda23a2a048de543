package com.talrero.sc.auditing;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.logging.log4j2.logger.LoggerFactoryContext;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.logger.WmLoggerFactory;

import java.text.MessageFormat;

/**
 * Wraps WmJournalLogger calls so that package logging is available.
 * 
 *
 */
public class PackageJournalLogger {

	/**
	 * The component ID and sub-component ID are passed to the logger factory on every
	 * construction. The no-argument constructor uses "main" as the sub-component.
	 */
	private static final String COMPONENT_ID = "WmAuditingSC";

	private static final String SUBCOMPNENT_ID = "main";

	private String BUNDLE_NAME = null;

	private ClassLoader CLASS_LOADER;

	private WmJournalLogger _logger = null;

	/**
	 * Create a package logger
	 */
	PackageJournalLogger() {
		// Resolves the bundle name and class loader first, because create() receives both and
		// newMessage() reuses them.
		setResources();
		LoggerFactoryContext  ctx = LoggerFactoryContext.getGlobalInstance();
		// This context is the shared global instance, so the base logger name set here applies to
		// every logger created from it.
		ctx.setBaseLoggerName("WEBMETHODS.DEFAULT");
		_logger = WmLoggerFactory.getInstance(ctx).create(BUNDLE_NAME, CLASS_LOADER,
		    COMPONENT_ID, SUBCOMPNENT_ID);
	}

	/**
	 * Create a package logger
	 */
	protected PackageJournalLogger(String subId) {
		setResources();
		LoggerFactoryContext  ctx = LoggerFactoryContext.getGlobalInstance();
		ctx.setBaseLoggerName("WEBMETHODS.DEFAULT");
		_logger = WmLoggerFactory.getInstance(ctx).create(BUNDLE_NAME, CLASS_LOADER,
		    COMPONENT_ID, subId);
	}

	public WmJournalLogger getLogger() {
		return _logger;
	}
	
	/**
	 * Log a debug-level message
	 * 
	 * @param inPattern - MessageFormat pattern
	 * @param inParams - MessageFormat parameters
	 */
	public void debug(String inPattern, Object... inParams) {
	    // The level is checked first so MessageFormat work is skipped when debug is off. A null
	    // logger silently drops the message.
	    if (_logger != null && _logger.isDebugEnabled()) {
	      _logger.debugString(MessageFormat.format(inPattern, inParams));
	    }
	}

	/**
	 * Log a trace-level message
	 * 
	 * @param inPattern - MessageFormat pattern
	 * @param inParams - MessageFormat parameters
	 */
	public void trace(String inPattern, Object... inParams) {
	    if (_logger != null && _logger.isTraceEnabled()) {
	      _logger.traceString(MessageFormat.format(inPattern, inParams));
	    }
	}

	/**
	 * Create a localized message with parameter replacement
	 * 
	 * @param inMsgKey - message key
	 * @param inSubstitutions - replacement strings
	 * @return new LocalizedMessage
	 */
	public LocalizedMessage newMessage(String inMsgKey, Object[] inSubstitutions) {
	    return new LocalizedMessage(inMsgKey, inSubstitutions, BUNDLE_NAME,
	        CLASS_LOADER);
	}

	/**
	 * set up resources
	 */
	private void setResources() {
		// Resources are resolved once per instance. A later call keeps the first values.
		if (BUNDLE_NAME == null) {
			BUNDLE_NAME = ResourceHelper.getBundleName(this);
			CLASS_LOADER = ResourceHelper.getClassLoader(this);
		}
	}

}

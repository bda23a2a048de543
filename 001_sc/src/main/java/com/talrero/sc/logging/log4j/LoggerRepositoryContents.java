package com.talrero.sc.logging.log4j;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggerRepository;

/**
 * <p>
 * Debugging tool. Invoke the {@link #main(String[]) method} and 
 * check for yourself.
 * </p>
 */
public class LoggerRepositoryContents {
	
	private static final String NLS = System.getProperty("line.separator");
	private static final String PREFIX_SEGMENT = "..";

	private LoggerRepositoryContents() {
		super();
	}
	
	/**
	 * @param inLabel The label describing this dump.
	 * @return A string containing the dump of all current loggers.
	 */
	public static String dumpLoggersInfo(String inLabel) {
		
		StringBuilder buff = new StringBuilder("Loggers; " + inLabel + NLS);
		LoggerRepository repo = LogManager.getLoggerRepository();
		
		Enumeration loggers = repo.getCurrentLoggers();
		
		Logger nextLogger = null;
		int loggerCount = 0;
		
		// dump root logger first
		dumpLoggerInfo(Logger.getRootLogger(), buff);		
		
		// and all others
		while (loggers.hasMoreElements()) {
			nextLogger = (Logger) loggers.nextElement();
			dumpLoggerInfo(nextLogger, buff);
			loggerCount += 1;			
		}
		
		// The count covers only non-root loggers, so this line can follow a root-logger dump.
		if (loggerCount == 0) {
			buff.append(PREFIX_SEGMENT + "No loggers found!" + NLS);
		}
		
		return buff.toString();
	}
	
	/**
	 * @param	inLogger The logger to perform the dump on.
	 * @param	inLabel The label describing this dump, the callee's notion 
	 * of a legible cue or label.
	 * 
	 * @return	A string (NOT NULL!) containing the dump.
	 */
	public static String dumpLoggerInfo(
		Logger inLogger,
		String inLabel) {
		
		StringBuilder buff =
			new StringBuilder("Logger; " + inLabel + NLS);

		dumpLoggerInfo(inLogger, buff);
		
		return buff.toString();
	}
	
	private static void dumpLoggerInfo(
		Logger inLogger, StringBuilder inBuff) {
		
		// Each nesting level adds "..". Logger lines use "..", appender details "....", and layout
		// details "......".
		String prefix = PREFIX_SEGMENT;
		
		// name
		inBuff.append("Logger: " + inLogger.getName() + NLS);
		
		// level
		inBuff.append(prefix + "level: " + 
			inLogger.getLevel() + NLS);
		
		// parent
		Logger parent = (Logger) inLogger.getParent();
		inBuff.append(prefix + "parent: " + 
			((parent == null) ? "none" : parent.getName()) + NLS);
		
		// bundle
		ResourceBundle bundle = inLogger.getResourceBundle();
		String bundleName = 
			(bundle == null) ? "none" : bundle.getClass().getName();
		inBuff.append(prefix + "bundle: " + bundleName + NLS);
		
		// additivity
		inBuff.append(prefix + "additivity: " + 
			inLogger.getAdditivity() + NLS);
		
		// appenders
		Appender nextAppender = null;
		// An empty enumeration simply yields no appender lines.
		Enumeration appenders = inLogger.getAllAppenders();
		while (appenders.hasMoreElements()) {
			nextAppender = (Appender) appenders.nextElement();
			dumpAppender(nextAppender, inBuff, prefix);
		}
	}
	
	private static void dumpAppender(
		Appender inAppender,
		StringBuilder inBuff, String inPref) {
		
		if (inAppender == null) {
			inBuff.append(inPref + "Appender: NULL!" + NLS);
			return;
		}
		
		// more white space please
		String nuPref = inPref + PREFIX_SEGMENT;
		
		inBuff.append(inPref + "Appender: " + inAppender.getName() + NLS);
		
		// does it need a layout?
		inBuff.append(nuPref + "requires layout: " + 
			inAppender.requiresLayout() + NLS);
		
		// layout
		dumpLayout(inAppender.getLayout(), inBuff, nuPref);

		// filter
		dumpFilter(inAppender.getFilter(), inBuff, nuPref);
		
		// error handler
		dumpErrorHandler(inAppender.getErrorHandler(), inBuff, nuPref);
	}
	
	private static void dumpLayout(Layout inLayout,
		StringBuilder inBuff, String inPref) {

		if (inLayout == null) {
			inBuff.append(inPref + "Layout: NULL!" + NLS);
			return;
		}
		
		// more white space please
		String nuPref = inPref + PREFIX_SEGMENT;
		
		inBuff.append(inPref + "Layout; header: " + 
			inLayout.getHeader() + NLS);
		inBuff.append(nuPref + "footer: " + 
			inLayout.getFooter() + NLS);
		inBuff.append(nuPref + "content type: " + 
			inLayout.getContentType() + NLS);

		inBuff.append(nuPref + "ignores throwable: " + 
			inLayout.ignoresThrowable() + NLS);
	}
	
	private static void dumpFilter(Filter inFilter,
		StringBuilder inBuff, String inPref) {

		if (inFilter == null) {
			inBuff.append(inPref + "Filter: NULL!" + NLS);
			return;
		}
		inBuff.append(inPref + "Filter class name: " +
			inFilter.getClass().getName() + NLS);
	}
	
	private static void dumpErrorHandler(ErrorHandler inHandler,
		StringBuilder inBuff, String inPref) {

		if (inHandler == null) {
			inBuff.append(inPref + "ErrorHandler : NULL!" + NLS);
			return;
		}
		inBuff.append(inPref + "ErrorHandler class name: " +
			inHandler.getClass().getName() + NLS);
	}

	/**
	 * Shows how the log4j hierarchy changes as loggers are created. Output goes to System.err.
	 */
	public static void main(String[] args) {
		
		PrintStream dest = System.err;
		String label = "before logging";
		String errMsg = "test error msg";
		
		dest.println(dumpLoggersInfo(label));

		ConsoleAppender app = getDefaultAppender();
		
		// attach the appender to the root
		Logger logger = Logger.getRootLogger();
		// The same appender is attached to root here and to "this.that" below. With default
		// additivity, events from "this.that" and its children are then written twice.
		logger.addAppender(app);		
		label = "after get root";
		dest.println(dumpLoggersInfo(label));
		logger.error(errMsg);
		
		// new logger, same repo
		String name = "this.that.theother";
		// Created before "this.that" exists, so its parent at this point is root.
		logger = Logger.getLogger(name);
		
		label = "after get(" + name + ")";
		dest.println(dumpLoggersInfo(label));

		logger.error(errMsg);
		
		name = "this.that";
		logger = Logger.getLogger(name);
		
		label = "after get(" + name + ")";
		logger.addAppender(app);
		dest.println(dumpLoggersInfo(label));
		logger.error(errMsg);

		name = "this";
		logger = Logger.getLogger(name);
		
		label = "after get(" + name + ")";
		dest.println(dumpLoggersInfo(label));
		logger.error(errMsg);
		
		
		// repeat first, see how things have changed
		name = "this.that.theother";
		logger = Logger.getLogger(name);
		
		label = "after second get(" + name + ")";
		dest.println(dumpLoggersInfo(label));
		logger.error(errMsg);
		
	}
	
	/**
	 * Return the basic appender
	 * 
	 * @return a console appender writing to System.err
	 */
	private static ConsoleAppender getDefaultAppender() {
		ConsoleAppender returnApp = new ConsoleAppender();
		returnApp.setName("default");
		returnApp.setTarget("System.err");
		returnApp.setLayout(new SimpleLayout());
		// Applies the target and layout before the appender is first used.
		returnApp.activateOptions();
		return returnApp;
	}

}

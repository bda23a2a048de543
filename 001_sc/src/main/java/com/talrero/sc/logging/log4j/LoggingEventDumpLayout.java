/*
 * Renders each log4j event as a multi-line, tab-indented dump with one "name => value" line per
 * field. format stamps the dump with the time of formatting, then appends the event's level,
 * logger name, category class, timestamp, thread, raw and rendered message and throwable
 * information.
 */
package com.talrero.sc.logging.log4j;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class LoggingEventDumpLayout
	extends Layout {

	private Date dateHolder = new Date();

	private static final SimpleDateFormat
		fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

	public LoggingEventDumpLayout() {
		;
	}

	public String format(LoggingEvent logRecord) {

		String dateText;
		// The formatter is static and shared by every instance, and SimpleDateFormat holds mutable
		// state, so formatting is serialized on it.
		synchronized (fmt) {
			dateHolder.setTime(
				System.currentTimeMillis());
			dateText = fmt.format(dateHolder);
		}

		String intro = "LogRecord: \n";
		StringBuilder buff = new StringBuilder(intro);

		buff.append("\tdate               => " +
			dateText + "\n");

		buff.append("\tlevel              => " +
			logRecord.getLevel() + "\n");

		buff.append("\tlogger name        => " +
			logRecord.getLoggerName() + "\n");
		buff.append("\tsource class       => " +
			logRecord.fqnOfCategoryClass + "\n");

		// The date line above shows when the dump was made, while this is the event's own
		// timestamp in millis.
		long theMillis = logRecord.timeStamp;
		buff.append("\tmillis             => " +
			theMillis + "\n");

		long theStartTime = LoggingEvent.getStartTime();
		buff.append("\tstart time         => " +
			theStartTime + "\n");

		String theThreadName = logRecord.getThreadName();
		buff.append("\tthread id          => " +
			theThreadName + "\n");

		Object rawMsg = logRecord.getMessage();
		buff.append("\traw message        => " +
			rawMsg + "\n");

		String renderedMsg = logRecord.getRenderedMessage();
		buff.append("\trendered message   => " +
			renderedMsg + "\n");

		buff.append("\tthrown             => " +
			logRecord.getThrowableInformation() + "\n");

		return buff.toString();
	}

	@Override
	public boolean ignoresThrowable() {
		// Returning false tells appenders that this layout handles throwables itself, through the
		// thrown line.
		return false;
	}

	@Override
	public void activateOptions() {
		;
	}
}

/*
 * Log4j2 appender that passes each event's formatted message and throwable to the shared journal
 * logger from CDSLoggingHelper. It keeps the event's level and adds the fixed argument "002".
 */
package com.talrero.sc.directory.logging;

import java.io.Serializable;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

public class CDSLoggingAppender extends AbstractAppender
{

	protected CDSLoggingAppender(String name, Filter filter,
			Layout<? extends Serializable> layout, boolean ignoreExceptions,
			Property[] properties) {
		super(name, filter, layout, ignoreExceptions, properties);
		// Started in the constructor, because Log4j2 delivers no events to an appender that has
		// not been started.
		start();
	}

	@Override
	public void append(LogEvent logEvent) 
	{
		final Throwable t =logEvent.getThrown();
		String message=logEvent.getMessage().getFormattedMessage();
		if(message!=null)
			CDSLoggingHelper.getJournallogger().log(logEvent.getLevel(), "002", message,t);
	}

}

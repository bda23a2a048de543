/*
 * Creates one journal logger on the first request and returns the same instance on every later
 * call. That first call also attaches a CDSLoggingAppender to the Log4j2 logger "directory", so
 * events logged there are relayed into the journal logger. The method is synchronized, so
 * concurrent first calls still create the logger and register the appender only once.
 */
package com.talrero.sc.directory.logging;

import com.talrero.sc.logging.log4j2.util.Log4j2ConfigurationTools;
import com.talrero.sc.directory.DirectorySystemFactory;
import com.talrero.sc.logging.log4j2.logger.LoggerFactoryContext;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.logger.WmLoggerFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class CDSLoggingHelper
{
	 
	 
	private static WmJournalLogger journalLogger;
	
	
	public static synchronized WmJournalLogger getJournallogger()
	{
		if(journalLogger == null ) 
		{
			LoggerFactoryContext ctx = LoggerFactoryContext.getGlobalInstance();
			 WmLoggerFactory factory = WmLoggerFactory.getInstance(ctx);
			 journalLogger= factory.create("com.talrero.sc.directory.DirectoryResources",DirectorySystemFactory.class.getClassLoader(),"CommonLib", "CDS");
			 // Accepts events at TRACE or any more severe level and denies the rest.
			 Filter filter=ThresholdFilter.createFilter(Level.TRACE, Filter.Result.ACCEPT, Filter.Result.DENY);
			 PatternLayout patternLayout=PatternLayout.createDefaultLayout();
			 Appender appender=new CDSLoggingAppender("CDSLoggingAppender",filter,patternLayout,false,null);
			 Log4j2ConfigurationTools.addAppender(LogManager.getLogger("directory"), appender, Level.TRACE);
		}
		 return journalLogger;
	}
	
	
}

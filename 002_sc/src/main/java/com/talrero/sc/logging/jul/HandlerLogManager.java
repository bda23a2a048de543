package com.talrero.sc.logging.jul;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.apache.logging.log4j.jul.ApiLogger;
import org.apache.logging.log4j.jul.LogManager;

/**
 * A log manager to help out with the handling of log messages.  Overrides
 * some of the normal behaviour of a base log manager
 */
public class HandlerLogManager extends LogManager {

    /** Local storage of loggers we've either seen or created */
    private static volatile Map<String, LoggerWrap> loggers;

    /**
     * Constructor
     */
    public HandlerLogManager() {
        super();
        // The map is static, so every construction replaces it for the whole class and drops any
        // wrappers cached by an earlier instance.
        loggers = new ConcurrentHashMap<>();
    }

    /*
     * Methods to handle overriding behaviour
     */
    /**
     * Reset the state of the loggers in our management.  Clean up our local
     * logger set as well.
     */
    @Override
    public void reset() {
        // first, close the loggers
        loggers.values()
               .stream()
               .forEach(nextLoggr -> nextLoggr.close());

        // Cleared only after the handlers are closed, so the next getLogger builds a fresh wrapper
        // over the logger that super.reset() leaves behind.
        loggers.clear();
        super.reset();
    }
    
    /*
     * Methods to handle logger handlers
     */
    /**
     * Returns the logger associated with the name, creating if necessary
     * @param inName the plain text name of the logger
     * @return a logger (an existing one or a newly created one)
     */
    @Override
    public Logger getLogger(String inName) {
        // ConcurrentHashMap.get rejects a null key, so a null name throws NullPointerException
        // here before the base manager is asked.
        Logger returnLogger = loggers.get(inName);
        if (returnLogger == null) {
            // haven't seen it before, get the base log4j logger and wrap it
            returnLogger = super.getLogger(inName);
            // Only ApiLogger results are wrapped and cached; any other result, including null, is
            // returned as is and looked up again on every call.
            if (returnLogger instanceof ApiLogger) {
                ApiLogger log4jLogger = (ApiLogger) returnLogger;
                LoggerWrap newLogger = new LoggerWrap(log4jLogger);
                // Two concurrent first calls for one name may each build a wrapper; the first one
                // stored is kept in the map and returned to both callers.
                LoggerWrap existingLogger = loggers.putIfAbsent(inName, newLogger);
                returnLogger = (existingLogger != null) ? existingLogger : newLogger;
            }
        }

        return returnLogger;
    }

    /*
     * Methods to support collecting the names of loggers
     */
    /**
     * Return a list of all of the logger names we know about.
     * @return an enumeration of the names
     */
    @Override
    public Enumeration<String> getLoggerNames() {
        // put the names of our own loggers into the list of logger names
        Set<String> loggerNames = new HashSet<>();
        // The set merges names known here and to the base manager, so a name in both appears once;
        // order is not kept.
        loggerNames.addAll(loggers.keySet());

        // get the list of names from the base manager
        List<String> superNamesList = Collections.list(super.getLoggerNames());

        // merge the two in our list and return it
        loggerNames.addAll(superNamesList);
        // The enumeration is a snapshot, so loggers created after this call are not included.
        return Collections.enumeration(loggerNames);
    }
}

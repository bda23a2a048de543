package com.talrero.sc.logging.jul;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.logging.log4j.jul.ApiLogger;

/**
 * A wrapping logger implementation to help with moving to/from JUL and
 * log4j.  We create an actual Log4j logger in the event anything outside of 
 * general JUL usage happens with the logger (e.g. unwrapping the API logger and
 * casting that).
 */
public class LoggerWrap extends Logger {

    /** The default profile independent JUL root logger has an empty name */
    private static final String JUL_ROOT_LOGGER_NAME = "";

    /** Set of handlers for this logger */
    private List<Handler> handlers;

    /** The target logger we're wrapping for log4j based loggers */
    private ApiLogger target;

    /*
     * Text bits used in formatting records that we need to track ourselves, as
     * these will not be passed to JUL handlers when received, but will show up
     * to log4j (e.g. we eliminate a lot of the "entering", etc.  auto-logging)
     */
    /** Text to display for when entering a routine.  Matching default text for log4j */
    private static final String ENTRY_TEXT = "ENTRY";
    /** Parameterized text for when entering a routine */
    private static final String ENTRY_TEXT_PARAM = ENTRY_TEXT + " {0}";
    /** Text to display for when returning from a routine  Matching default text for log4j  */
    private static final String EXIT_TEXT = "RETURN";
    /** Parameterized text for when returning from a routine */
    private static final String EXIT_TEXT_PARAM = EXIT_TEXT + " {0}";
    /** Text to display for when throwing from a routine  Matching default text for log4j */
    private static final String THROWN_TEXT = "THROW";


    /**
     * Constructor that sits on top of an actual log4j logger.  Essentially
     * we're just adding a layer of JUL interface that sits on top of the log4j
     * logger.  The distinction is that if the contained handlers are JUL
     * handlers, they get called and the raw JUL formatted records passed.
     * @param inLogger the log4j-based actual logger
     */
    public LoggerWrap(ApiLogger inLogger) {
        super(inLogger.getName(), null);
        target = inLogger;
        // The handler list is a copy of the target's handlers taken now. Handlers later added to
        // the target directly do not appear here.
        handlers = handlersFromTarget(inLogger);
        
        // must call super as we're actually calling wrapping methods in our
        // attempt to forward method calls to the target
        super.setLevel(inLogger.getLevel());
    }

    /**
     * add a new handler
     * @param inHandler the new handler
     */
    @Override
    public void addHandler(Handler inHandler) {
        // add it to our handlers
        if (!handlers.contains(inHandler)) {
            // Duplicates are kept out of the local list, but the target is always called, so
            // duplicates there depend on the target's own handling.
            handlers.add(inHandler);
        }

        if (target != null) {
            target.addHandler(inHandler);
        }
    }

    /**
     * remove a handler, this just removes it from the list, doesn't close it
     * @param inHandler the handler to remove
     */
    @Override
    public void removeHandler(Handler inHandler) {
        if (handlers.contains(inHandler)) {
            // Only the first matching entry is removed; the target is asked to remove the handler
            // whether or not it was in the local list.
            handlers.remove(inHandler);
        }
        if (target != null) {
            target.removeHandler(inHandler);
        }
    }

    /**
    * Set the logging level of the logger.  Since we're sitting on an actual
    * logger, we'll try to defer the setting to that
    * @param inLevel
    */
   @Override
   public void setLevel(Level inLevel) {
       super.setLevel(inLevel);
       if (target != null) {
           target.setLevel(inLevel);
       }
   }
   
    /**
     * Sets the parent of the logger and of the target
     * @param inParent the new parent
     */
    @Override
    public void setParent(Logger inParent) {
        super.setParent(inParent);
        if (target != null) {
            target.setParent(inParent);
        }
    }

    /**
     * Set the current resource bundle, on this logger and on the target.
     * @param inBundle the new resource bundle to use
     */
    @Override
    public void setResourceBundle(ResourceBundle inBundle) {
        super.setResourceBundle(inBundle);
        if (target != null) {
            target.setResourceBundle(inBundle);
        }
    }

    /**
     * Closes the configured handlers.
     */
    public void close() {
        // Only handlers in the local list are closed. They stay in the list afterwards, and an
        // exception from one handler stops the rest from closing.
        for (Handler nextHandler : handlers) {
            nextHandler.close();
        }
    }

    /**
     * Returns the currently configured set of handlers
     * @return array of the handlers
     */
    @Override
    public Handler[] getHandlers() {
        // A copy is returned, so changes to the array do not affect the handler list.
        return handlers.toArray(new Handler[handlers.size()]);
    }

    /**
     * Set the flag for also calling parent logger handlers for each log
     * @param inUseFlag flag is true if they should be called
     */
    @Override
    public void setUseParentHandlers(boolean inUseFlag) {
        super.setUseParentHandlers(inUseFlag);
        if (target != null) {
            target.setUseParentHandlers(inUseFlag);
        }
    }

    /**
     * Required method to process the log message in the manner JUL requires
     * @param inRec
     */
    @Override
    public void log(LogRecord inRec) {
        // As in JUL, a record below the level goes nowhere; the target's level decides, as setLevel
        // sets both.
        if (!target.isLoggable(inRec.getLevel())) {
            return;
        }

        // handle passing it to the handlers
        callHandlers(inRec);

        // log the message to the log4j target
        logToTarget(inRec);
    }
    
    /**
     * The target is used without a null check; the constructor always sets it from a non-null
     * logger.
     */
    private void logToTarget(LogRecord logRecord) {

        LogRecord newRecord = toTargetRecord(logRecord);
        // pass it to the target
        target.log(newRecord);
    }

    // @friendly
    LogRecord toTargetRecord(LogRecord logRecord) {
        
        // Send it to target. Need a copy, since target will probably modify its parameters
        // To resolve resource bundle issues, we have to use only a message
        // Message formatting also resolves the issue

        SimpleFormatter formatter = new SimpleFormatter();
        // The target receives only finished text: formatMessage applies the bundle and the
        // parameters, e.g. "ENTRY {0}" with parameter "x" becomes "ENTRY x". Source class, source
        // method, time and sequence number are not copied, so the copy gets a new timestamp and
        // sequence number.
        LogRecord newRec = new LogRecord(logRecord.getLevel(), formatter.formatMessage(logRecord));
        // copy exception
        if (logRecord.getThrown() != null)
            newRec.setThrown(logRecord.getThrown());
        
        // This also stamps the logger name and reattaches this logger's bundle to text that is
        // already formatted.
        commonRecordInit(newRec);
        return newRec;
        
    }

    /**
     * Wrapping logging routine to help deal with some of the differences
     * between JUL and log4j logger methods.
     * @param inLevel the level at which to log
     * @param inMsg the message to log
     */
    @Override
    public void log(Level inLevel, String inMsg) {
        // log(LogRecord) drops a record below this logger's level before the handlers and the target
        // see it.
        LogRecord rec = new LogRecord(inLevel, inMsg);

        commonRecordInit(rec);
        log(rec);
    }

    /**
     * Wrapping logging routine to help deal with some of the differences
     * between JUL and log4j logger methods.
     * @param inLevel the level at which to log
     * @param inMsg the message to log
     * @param inParam1 the parameter insert to use
     */
    @Override
    public void log(Level inLevel, String inMsg, Object inParam1) {
        LogRecord rec = new LogRecord(inLevel, inMsg);

        commonRecordInit(rec);
        // A single parameter becomes a one-element array, so a null parameter gives {null}, not a
        // missing parameter array.
        rec.setParameters(new Object[] {inParam1});
        log(rec);
    }

    /**
     * Wrapping logging routine to help deal with some of the differences
     * between JUL and log4j logger methods.
     * @param inLevel the level at which to log
     * @param inMsg the message to log
     * @param inParams the parameters to use for message inserts
     */
    @Override
    public void log(Level inLevel, String inMsg, Object[] inParams) {
        LogRecord rec = new LogRecord(inLevel, inMsg);

        commonRecordInit(rec);
        rec.setParameters(inParams);
        log(rec);
    }

    /**
     * Wrapping logging routine to help deal with some of the differences
     * between JUL and log4j logger methods.
     * @param inLevel the level at which to log
     * @param inMsg the message to log
     * @param inThrown the throwable to associate with the message
     */
    @Override
    public void log(Level inLevel, String inMsg, Throwable inThrown) {
        LogRecord rec = new LogRecord(inLevel, inMsg);

        commonRecordInit(rec);
        rec.setThrown(inThrown);
        log(rec);
    }

    /**
     * Wrapping logging routine to help deal with some of the differences
     * between JUL and log4j logger methods.
     * @param inLevel the level at which to log
     * @param inSourceClass the class to associate with message
     * @param inSourceMethod the method to associate with message
     * @param inMsg the message to log
     */
    @Override
    public void logp(Level inLevel, String inSourceClass, String inSourceMethod, String inMsg) {
        LogRecord rec = new LogRecord(inLevel, inMsg);

        commonRecordInit(rec);
        rec.setSourceClassName(inSourceClass);
        rec.setSourceMethodName(inSourceMethod);

        log(rec);
    }

    /**
     * Wrapping logging routine to help deal with some of the differences
     * between JUL and log4j logger methods.
     * @param inLevel the level at which to log
     * @param inSourceClass the class to associate with message
     * @param inSourceMethod the method to associate with message
     * @param inMsg the message to log
     * @param inParam1 the single parameter to insert
     */
    @Override
    public void logp(Level inLevel, String inSourceClass, String inSourceMethod, String inMsg, Object inParam1) {
        LogRecord rec = new LogRecord(inLevel, inMsg);

        commonRecordInit(rec);
        rec.setParameters(new Object[] {inParam1});
        rec.setSourceClassName(inSourceClass);
        rec.setSourceMethodName(inSourceMethod);

        log(rec);
    }

    /**
     * Wrapping logging routine to help deal with some of the differences
     * between JUL and log4j logger methods.
     * @param inLevel the level at which to log
     * @param inSourceClass the class to associate with message
     * @param inSourceMethod the method to associate with message
     * @param inMsg the message to log
     * @param inParams the parameters to insert
     */
    @Override
    public void logp(Level inLevel, String inSourceClass, String inSourceMethod, String inMsg, Object[] inParams) {
        LogRecord rec = new LogRecord(inLevel, inMsg);

        commonRecordInit(rec);
        rec.setParameters(inParams);
        rec.setSourceClassName(inSourceClass);
        rec.setSourceMethodName(inSourceMethod);

        log(rec);
    }

    /**
     * Wrapping logging routine to help deal with some of the differences
     * between JUL and log4j logger methods.
     * @param inLevel the level at which to log
     * @param inSourceClass the class to associate with message
     * @param inSourceMethod the method to associate with message
     * @param inMsg the message to log
     * @param inThrown the throwable to associate with the message
     */
    @Override
    public void logp(Level inLevel, String inSourceClass, String inSourceMethod, String inMsg, Throwable inThrown) {
        LogRecord rec = new LogRecord(inLevel, inMsg);

        commonRecordInit(rec);
        rec.setThrown(inThrown);
        rec.setSourceClassName(inSourceClass);
        rec.setSourceMethodName(inSourceMethod);

        log(rec);
    }

    /**
     * Wrapping logging routine to help deal with some of the differences
     * between JUL and log4j logger methods.
     * @param inLevel the level at which to log
     * @param inSourceClass the class to associate with message
     * @param inSourceMethod the method to associate with message
     * @param inBundleName the resource bundle name to use for getting the message
     * @param inMsg the message to log
     */
    @Override
    public void logrb(Level inLevel, String inSourceClass, String inSourceMethod, String inBundleName, String inMsg) {
        LogRecord rec = new LogRecord(inLevel, inMsg);

        // The bundle is loaded by name before anything is logged. A null or unknown name leaves
        // the record without a bundle.
        commonRecordInit(rec, inBundleName);
        rec.setSourceClassName(inSourceClass);
        rec.setSourceMethodName(inSourceMethod);

        log(rec);
    }

    /**
     * Logging routine to help deal with some of the differences
     * between JUL and log4j logger methods.
     * @param inLevel the level at which to log
     * @param inSourceClass the class to associate with message
     * @param inSourceMethod the method to associate with message
     * @param inBundleName the resource bundle name to use for getting the message
     * @param inMsg the message to log
     * @param inParam1 a parameter to use for message inserts
     */
    @Override
    public void logrb(Level inLevel, String inSourceClass, String inSourceMethod, String inBundleName, String inMsg, Object inParam1) {
        LogRecord rec = new LogRecord(inLevel, inMsg);

        commonRecordInit(rec, inBundleName);
        rec.setParameters(new Object[] {inParam1});
        rec.setSourceClassName(inSourceClass);
        rec.setSourceMethodName(inSourceMethod);

        log(rec);
    }

    /**
     * Logging routine to help deal with some of the differences
     * between JUL and log4j logger methods.
     * @param inLevel the level at which to log
     * @param inSourceClass the class to associate with message
     * @param inSourceMethod the method to associate with message
     * @param inBundleName the resource bundle name to use for getting the message
     * @param inMsg the message to log
     * @param inParams the parameters to use for message inserts
     */
    @Override
    public void logrb(Level inLevel, String inSourceClass, String inSourceMethod, String inBundleName, String inMsg, Object[] inParams) {
        LogRecord rec = new LogRecord(inLevel, inMsg);

        commonRecordInit(rec, inBundleName);
        rec.setParameters(inParams);
        rec.setSourceClassName(inSourceClass);
        rec.setSourceMethodName(inSourceMethod);

        log(rec);
    }

    /**
     * Logging routine to help deal with some of the differences
     * between JUL and log4j logger methods.
     * @param inLevel the level at which to log
     * @param inSourceClass the class to associate with message
     * @param inSourceMethod the method to associate with message
     * @param inBundleName the resource bundle name to use for getting the message
     * @param inMsg the message to log
     * @param inThrown the throwable to associate with the message
     */
    @Override
    public void logrb(Level inLevel, String inSourceClass, String inSourceMethod, String inBundleName, String inMsg, Throwable inThrown) {
        LogRecord rec = new LogRecord(inLevel, inMsg);

        commonRecordInit(rec, inBundleName);
        rec.setThrown(inThrown);
        rec.setSourceClassName(inSourceClass);
        rec.setSourceMethodName(inSourceMethod);

        log(rec);
    }

    /**
     * Wrapping messages to be written as FINER level messages. Makes the 
     * JUL logger be API compatible with the Log4j logger
     * 
     * @param inSourceClass The name of the originating class.
     * @param inSourceMethod The name of the method being entered.
     */
    @Override
    public void entering(String inSourceClass, String inSourceMethod) {
        logp(Level.FINER, inSourceClass, inSourceMethod, ENTRY_TEXT);
    }

    /**
     * Wrapping messages to be written as FINER level messages. Makes the 
     * JUL logger be API compatible with the Log4j logger
     * 
     * @param inSourceClass The name of the originating class.
     * @param inSourceMethod The name of the method being entered.
     * @param inParam1 A parameter to the method being entered.
     */
    @Override
    public void entering(String inSourceClass, String inSourceMethod, Object inParam1) {
        logp(Level.FINER, inSourceClass, inSourceMethod, ENTRY_TEXT_PARAM, inParam1);
    }

    /**
     * Wrapping messages to be written as FINER level messages. Makes the 
     * JUL logger be API compatible with the Log4j logger
     * 
     * @param inSourceClass The name of the originating class.
     * @param inSourceMethod The name of the method being entered.
     * @param inParams String array of parameters to the method being entered.
     */
    @Override
    public void entering(String inSourceClass, String inSourceMethod, Object[] inParams) {
        // Only this entering variant checks the level first, which avoids building the placeholder
        // text when FINER is off.
        if (isLoggable(Level.FINER)) {
            if (inParams == null) {
                logp(Level.FINER, inSourceClass, inSourceMethod, ENTRY_TEXT);
            }
            else {
                String msg = ENTRY_TEXT;
                
                // One placeholder is added per parameter, e.g. three parameters give "ENTRY {0}
                // {1} {2}". An empty array leaves plain "ENTRY" with an empty parameter array,
                // while a null array is logged with no parameters.
                if (inParams.length > 0) {
                   StringBuilder buff = new StringBuilder(msg);
                   for (int ndx = 0; ndx < inParams.length; ndx++) {
                       buff.append(' ').append('{').append(ndx).append('}');
                   }
                   msg = buff.toString();
                }
                logp(Level.FINER, inSourceClass, inSourceMethod, msg, inParams);
            }
        }
    }

    /**
     * Wrapping messages to be written as FINER level messages. Makes the 
     * JUL logger be API compatible with the Log4j logger
     * 
     * @param inSourceClass The name of the originating class.
     * @param inSourceMethod The name of the method being exited.
     */
    @Override
    public void exiting(String inSourceClass, String inSourceMethod) {
        logp(Level.FINER, inSourceClass, inSourceMethod, EXIT_TEXT);
    }

    /**
     * Wrapping messages to be written as FINER level messages. Makes the 
     * JUL logger be API compatible with the Log4j logger
     * 
     * @param inSourceClass The name of the originating class.
     * @param inSourceMethod The name of the method being exited.
     * @param inParam1 A parameter to the method being exited.
     */
    @Override
    public void exiting(String inSourceClass, String inSourceMethod,  Object inParam1) {
        logp(Level.FINER, inSourceClass, inSourceMethod, EXIT_TEXT_PARAM, inParam1);
    }

    /**
     * Wrapping messages to be written as FINER level messages. Makes the 
     * JUL logger be API compatible with the Log4j logger
     * 
     * @param inSourceClass The name of the originating class.
     * @param inSourceMethod The name of the method throwing 
     * @param thrown Throwable being thrown from the method.
     */
    @Override
    public void throwing(String inSourceClass, String inSourceMethod,  Throwable thrown) {
        // The throwable goes onto the record itself, not into the message text.
        logp(Level.FINER, inSourceClass, inSourceMethod, THROWN_TEXT, thrown);
    }

    /**
     * Writes a severe log message.
     * @param inMsg the message to log
     */
    @Override
    public void severe(String inMsg) {
        // These shortcuts go straight to log(LogRecord), which checks the level, stamped with this
        // logger's bundle.
        log(newRecord(Level.SEVERE, inMsg));
    }

    /**
     * Writes a warning log message.
     * @param inMsg the message to log
     */
    @Override
    public void warning(String inMsg) {
        log(newRecord(Level.WARNING, inMsg));
    }

    /**
     * Writes an informational log message.
     * @param inMsg the message to log
     */
    @Override
    public void info(String inMsg) {
        log(newRecord(Level.INFO, inMsg));
    }

    /**
     * Writes a configuration log message.
     * @param inMsg the message to log
     */
    @Override
    public void config(String inMsg) {
        log(newRecord(Level.CONFIG, inMsg));
    }

    /**
     * Writes a debug log message.
     * @param inMsg the message to log
     */
    @Override
    public void fine(String inMsg) {
        log(newRecord(Level.FINE, inMsg));
    }

    /**
     * Writes a trace log message.
     * @param inMsg the message to log
     */
    @Override
    public void finer(String inMsg) {
        log(newRecord(Level.FINER, inMsg));
    }

    /**
     * Writes a highly detailed log message.
     * @param inMsg the message to log
     */
    @Override
    public void finest(String inMsg) {
        log(newRecord(Level.FINEST, inMsg));
    }

    /**
     * Creates a new record based on the parameters and initializes it with
     * the settings from the logger.
     * @param inLevel the level of the record to log
     * @param inMsg the message to include in the record
     * @return the new record created
     */
    private LogRecord newRecord(Level inLevel, String inMsg) {
        LogRecord returnRecord = new LogRecord(inLevel, inMsg);

        commonRecordInit(returnRecord);
        return returnRecord;
    }

    /**
     * Call the JUL handlers with the new record, and the handlers of the
     * parent loggers when those are to be used as well.
     * @param inRec the new log record to write
     */
    private void callHandlers(LogRecord inRec) {
        // The handlers get the original record with its parameters and bundle. An exception from a
        // handler stops the remaining handlers, the parent handlers and the target log.
        for (Handler nextHandler : handlers) {
            nextHandler.publish(inRec);
        }

        // call parent handlers if expected to do so
        if (needToCallParentHandlers()) {
            callParentHandlers(inRec);
        }
    }

    /**
     * Check whether we need to expressly call the parent handlers.
     * @return true if we need to call the parent handlers
     */
    private boolean needToCallParentHandlers() {
        boolean needToCall;

        // even if we're to call the handlers, make sure we're not a root
        // based logger, as we don't have any parents
        needToCall = target.getUseParentHandlers() && !JUL_ROOT_LOGGER_NAME.equals(target.getName());
        return needToCall;
    }

    /**
     * Call all of the parent handlers for our expected parent loggers.
     * @param inRec the record to pass to the loggers
     */
    private void callParentHandlers(LogRecord inRec) {
        // The parent comes from the target, and its wrapper is resolved by name through
        // Logger.getLogger and cast to LoggerWrap. The parent's callHandlers repeats this check,
        // so the record climbs the chain one level at a time. Only JUL handlers are called on the
        // way up; no parent logs to its own target.
        Logger parentLogger = target.getParent();
        if (parentLogger != null) {
            LoggerWrap parentWrapper = (LoggerWrap)getLogger(parentLogger.getName());
            if (parentWrapper != null) {
                parentWrapper.callHandlers(inRec);
            }
        } else {
            // no parent, try the root logger (e.g. application level handlers)
            LoggerWrap rootWrapper = (LoggerWrap)getLogger(JUL_ROOT_LOGGER_NAME);
            if (rootWrapper != null) {
                rootWrapper.callHandlers(inRec);
            }
        }
    }

    /**
     * Collects the passed logger's handlers and returns them in a list
     */
    private List<Handler> handlersFromTarget(Logger inLogger) {

        Handler [] handlers = inLogger.getHandlers();
        return new CopyOnWriteArrayList<>(handlers);
    }

    /**
     * Helper routine to make sure that the logger's state is properly synced
     * before using it
     * @param inRec the record to have properly set up
     */
    private void commonRecordInit(LogRecord inRec) {
        // This logger's bundle is preferred. If only a name is set, it is loaded for the default
        // locale, and that throws MissingResourceException when no such bundle exists.
        ResourceBundle bundle = getResourceBundle();
        String bundleName = getResourceBundleName();
        if (bundle == null && bundleName != null) {
            bundle = ResourceBundle.getBundle(bundleName);
        }
        this.commonRecordInit(inRec, bundleName, bundle);
    }
    /**
     * Helper routine to make sure that the logger's state is properly synced
     * before using it
     * @param inRec the record to have properly set up
     * @param inBundleName name of the resource bundle to use for looking up
     *              message contents
     */
    private void commonRecordInit(LogRecord inRec, String inBundleName) {
        ResourceBundle bundle = null;
        if (inBundleName != null) {
            try {
                bundle = ResourceBundle.getBundle(inBundleName);
            } catch (MissingResourceException e) {
                bundle = null;
            }
        }
        this.commonRecordInit(inRec, inBundleName, bundle);
    }
    /**
     * Helper routine to make sure that the logger's state is properly synced
     * before using it
     * @param inRec the record to have properly set up
     * @param inBundleName name of the resource bundle to use for looking up
     *              message contents
     * @param inBundle resource bundle to use for looking up message contents
     */
    private void commonRecordInit(LogRecord inRec, String inBundleName, ResourceBundle inBundle) {
        // The wrapper's name equals the target's name, since the constructor passes it to super.
        inRec.setLoggerName(getName());
        inRec.setResourceBundle(inBundle);
        inRec.setResourceBundleName(inBundleName);
    }
}

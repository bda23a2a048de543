package com.talrero.sc.logging.log4j;

import com.talrero.sc.logging.log4j.api.bridge.BridgedLoggerConfig;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.log4j.Appender;

/**
 * Conveys the JUL Bridge configuration items.
 */
public class BridgedLoggerConfigImpl implements BridgedLoggerConfig
{
    /**
     * Name of the bridged JUL logger.
     */
    private String julLoggerName;

    // TODO: use a Set!
    /**
     * List of Log4J appenders into which we deposit redirected logs.
     */
    private Vector<Appender> jlAppenders;

    /**
     * Log level of the bridged logger.
     */
    private Level julLevel;

    /**
     * Control redirecting to enclosing (parent) logger.
     * if {@code true}, this logger and its parents all receive the message.
     */
    private boolean additivity = true;

    /**
     * Create with no logger name and no appenders.
     */
    public BridgedLoggerConfigImpl()
    {
        // The cast selects the single-Appender constructor, since a bare null would match the Set
        // overload too.
        this(null,(Appender)null,true);
    }

    /**
     * Initialize with this package-dotted JUL logger name and no attached appenders.
     *
     * @param inJulLoggerName short package-dotted JUL logger name, no root logger names.
     */
    public BridgedLoggerConfigImpl(String inJulLoggerName)
    {
        this(inJulLoggerName,(Appender)null,true);
    }

    /**
     * Create with all parameters specified.
     *
     * @param inJulLoggerName short, package-dotted JUL logger name, no root logger names.
     * @param inJlAppenders set of appenders writing this logger's messages.
     * @param inAdditivity control whether original logger redirects to enclosing (presumably root) logger.
     */
    public BridgedLoggerConfigImpl(String inJulLoggerName, Set<Appender> inJlAppenders, boolean inAdditivity)
    {
        setJulLoggerName(inJulLoggerName);
        setAdditivity(inAdditivity);
        // The setter ignores a null or empty set, which leaves jlAppenders null.
        setJlAppenders(inJlAppenders);
    }

    /**
     * Create with all parameters specified.
     *
     * @param inJulLoggerName short, package-dotted JUL logger name, no root logger names.
     * @param inJlAppender single appender writing this logger's messages, may be null.
     * @param inAdditivity control whether original logger redirects to enclosing (presumably root) logger.
     */
    public BridgedLoggerConfigImpl(String inJulLoggerName, Appender inJlAppender, boolean inAdditivity)
    {
        setJulLoggerName(inJulLoggerName);
        setAdditivity(inAdditivity);
        // A null appender leaves the list null, and getJlAppenders then returns an empty array.
        if (inJlAppender != null)
        {
            Set<Appender> appSet = new HashSet<Appender>();
            appSet.add(inJlAppender);
            setJlAppenders(appSet);
        }
    }
    
    /**
     * Compare by JUL logger name. A null argument orders first; a null name orders before a non-null one,
     * and two null names compare equal.
     */
    @Override
    public int compareTo(BridgedLoggerConfig o)
    {
        int rc = -1;
        if (o == null)
        {
        	rc = 1;
        }
        else if (julLoggerName == null)
        {
        	rc = (o.getJulLoggerName() == null) ? 0 : -1;
        }
        else if (o.getJulLoggerName() == null)
        {
        	rc = 1;
        }
        else
        {
        	// Both names are non-null here, because String.compareTo reads its argument.
        	rc = julLoggerName.compareTo(o.getJulLoggerName());
        }
        return rc;
    }

    /**
     * Get a copy of the appender list, an empty array if there are none.
     */
    @Override
    public Appender[] getJlAppenders()
    {
        // A new array is returned on each call, so changes to it do not reach the stored list.
        return jlAppenders == null ? new Appender[0] : jlAppenders.toArray(new Appender[jlAppenders.size()]);
    }

    /**
     * Set the appenders; a null or empty set is ignored.
     * 
     * @param inJlAppenders set of appenders for this JUL logger.
     */
    @Override
    public void setJlAppenders(Set<Appender> inJlAppenders)
    {
        // A null or empty set never clears existing appenders; a non-empty set replaces the whole
        // list.
        if ((inJlAppenders != null) && (inJlAppenders.size() > 0))
        {
            // The set is copied, so later changes to the caller's set do not show here.
            jlAppenders = new Vector<Appender>(inJlAppenders);
        }
    }

    /**
     * Get the name of the JUL logger.
     * @return JUL logger name.
     */
    @Override
    public String getJulLoggerName()
    {
        return julLoggerName;
    }

    /**
     * Set the JUL logger name.
     * @param inName JUL logger name.
     */
    @Override
    public void setJulLoggerName(String inName)
    {
        julLoggerName = inName;
    }

    /**
     * @return {@code true} if this logger is added to any enclosing (parent) loggers.
     */
    @Override
    public boolean additivityOn()
    {
        return additivity;
    }

    /**
     * Control this logger adding its writers to the parents' when you log a message.
     * @param inFlag if {@code true} add appenders to the enclosing (parent) loggers automatically.
     */
    @Override
    public void setAdditivity(boolean inFlag)
    {
        additivity = inFlag;
    }

    /**
     * Get the log level of this configuration.
     *
     * @return {@link #julLevel} specified for the bridge-configured logger.
     */
    @Override
    public Level getJulLevel()
    {
        return julLevel;
    }

    /**
     * Set the initial log level for this JUL logger.
     * @param inLevel log level.
     */
    @Override
    public void setJulLevel(Level inLevel)
    {
        julLevel = inLevel;
    }
}

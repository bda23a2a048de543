/*
 * Bridges chosen java.util.logging loggers into WmJournalLogger instances instead of taking over
 * the JUL root. install detaches each named JUL logger from its own and parent handlers and
 * attaches this handler. It can also record a BridgedLoggerConfig whose level, additivity and
 * appenders are applied when that journal logger is built. publish builds journal loggers lazily
 * per JUL logger name, caches them in a static map and forwards records that pass the journal
 * logger's level check. Construction reads the bridged loggers from the default WmLogManager
 * configuration, and changing the base logger name reads them again.
 */
package com.talrero.sc.logging.log4j;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.logging.log4j.api.bridge.BridgedLoggerConfig;
import com.talrero.sc.logging.log4j.api.bridge.JavaUtilBridge;
import com.talrero.sc.logging.log4j.config.LoggerConfig;
import com.talrero.sc.logging.log4j.config.LoggingConfigParams;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.log4j.Appender;
import org.apache.log4j.helpers.LogLog;

public class JavaUtilBridgeHandler extends Handler implements JavaUtilBridge {
	private static final Class MY_CLASS = JavaUtilBridgeHandler.class;
	private static final String BUNDLE_NAME = ResourceHelper.getBundleName(MY_CLASS);
	private static final ClassLoader LOADER = ResourceHelper.getClassLoader(MY_CLASS);

	/**
	 * Set when the base logger name changes; the next publish clears the journal logger cache and
	 * resets the flag.
	 */
	private static boolean loggerChanged = Boolean.valueOf (false);
	private static final Map<Level, org.apache.log4j.Level> levels;
	/** Fills in the parameters of a record without a bundle; both bridges share it. */
	static final SimpleFormatter PARAMETER_FORMATTER = new SimpleFormatter();
	private static final int COMPONENT_NAME_INDX = 0;
	private static final int SUBCOMPONENT_NAME_INDX = 1;
	private static final String EMPTY_STRING = "";
	private static final String NAME_SEPARATOR = ".";
	/**
	 * Prefix that marks configured loggers for bridging; initialize strips it plus the separator
	 * to get the JUL name.
	 */
	private static String baseLoggerName = "WEBMETHODS.DEFAULT";
	/**
	 * Journal loggers by JUL logger name, filled lazily by publish and emptied by flush.
	 */
	private static Map<String, WmJournalLogger> loggers;
	/**
	 * Configs recorded by the public install methods. publish reads one when it first builds a
	 * journal logger for that name.
	 */
	private static Map<String, BridgedLoggerConfig> bridgedloggerConfigs;

	/**
	 * The maps must exist before initialize, because install uses both.
	 */
	protected JavaUtilBridgeHandler() {
		super();
		loggers = new ConcurrentHashMap<String, WmJournalLogger>();
		bridgedloggerConfigs = new ConcurrentHashMap<String, BridgedLoggerConfig>();
		setLevel(Level.ALL);
		initialize();
		}

	@Override
	public void publish(final LogRecord inRecord) {

		final org.apache.log4j.Level level =	nearestLog4jLevel(levels, inRecord.getLevel());
		final String category = inRecord.getLoggerName();
		final String bundleName = inRecord.getResourceBundleName();

		// Drops every cached journal logger, so each is rebuilt on its next record.
		if(isLoggerChanged()) {
			flush();
			setLoggerChanged(false);
			}

		// check if a proper logger exists
		WmJournalLogger logger = loggers.get(category);
        // Only present for loggers passed to the public install methods; initialize does not
        // record its configs.
        BridgedLoggerConfigImpl bridgedloggerConfig = (BridgedLoggerConfigImpl)bridgedloggerConfigs.get(category);
        // create new logger if necessary
		if (logger == null) {
			// Determine new names
			final String[] loggerNames = getLoggerNames(category);

			// set loggerContext
			final LoggerFactoryContext localCtx = LoggerFactoryContext.getGlobalInstance();
			final WmLoggerFactory factory = WmLoggerFactory.getInstance(localCtx);
			// Example: category 'com.acme.db' gives component 'com' and subcomponent 'acme.db'.
			// The record's bundle name also goes into the context.
			final WmLoggerContext ctx =
					WmLoggerContext.getInstance(bundleName,
						loggerNames[COMPONENT_NAME_INDX], loggerNames[SUBCOMPONENT_NAME_INDX]);

			logger = factory.create(ctx, Thread.currentThread().getContextClassLoader());

			if (bridgedloggerConfig != null) {
			    Level julLevel = bridgedloggerConfig.getJulLevel();
			    if (julLevel != null) {
			        // Exact map lookup, unlike nearestLog4jLevel, so only the standard JUL levels
			        // find an entry.
			        logger.getLog4jLogger().setLevel(levels.get (julLevel));
			        }
					logger.getLog4jLogger().setAdditivity(bridgedloggerConfig.additivityOn());
			    Appender[] appenders = bridgedloggerConfig.getJlAppenders();
			    if (appenders != null && appenders.length > 0) {
			        for ( int i=0; i < appenders.length; i++) {
			            logger.getLog4jLogger().addAppender(appenders [i]);
			            }
			        }
			    }
			// add new logger to the map
			loggers.put(category, logger);
			}

		// Records below the mapped level are dropped before any formatting.
		if (logger.isEnabledFor(level)) {
			final String message = inRecord.getMessage();

			final Object[] params = inRecord.getParameters();

			final Throwable thrown = inRecord.getThrown();
			// With a bundle name, the message is passed as a key along with the parameters or the
			// throwable; when parameters are present the throwable is not passed.
			if(bundleName != null) {
				if(params != null && params.length > 0) {
					logger.log(level, message, params);
				} else {
				  if (thrown != null) {
    					logger.log(level, message, thrown);
    				} else {
						logger.log(level, message);
					}
				}
			} else {
				// Without a bundle, parameters are filled in here and the finished text goes to
				// logString.
				final String text = (params != null && params.length > 0)
						? PARAMETER_FORMATTER.formatMessage(inRecord) : message;
				if (thrown != null) {
					logger.logString(level, text, thrown);
				} else {
					logger.logString(level, text);
				}
			}
		}
	}

	/**
	 * Splits at the first separator: 'a.b.c' gives ['a', 'b.c'], '.x' gives ['', 'x'], 'abc' gives
	 * ['abc', ''], and an empty name gives two empty strings.
	 */
	protected String[] getLoggerNames(final String category) {

		if (category.length() <= 0) {
			return new String[] {EMPTY_STRING, EMPTY_STRING};
		}
		final String[] names = new String[2];

		int firstIndx = category.indexOf(NAME_SEPARATOR);
		if (firstIndx > 0) {
			// First character not empty - we have both component and subcomponent names
			names[COMPONENT_NAME_INDX] = category.substring(0, firstIndx);
			// The rest of the name goes as subcomponent
			names[SUBCOMPONENT_NAME_INDX] = category.substring(firstIndx + 1);
			return names;
		} else if (firstIndx == 0) {
			// First character is '.' we have only subcomponent name
			// Component is empty string
			names[COMPONENT_NAME_INDX] = EMPTY_STRING;
			names[SUBCOMPONENT_NAME_INDX] = category.substring(firstIndx + 1);
			return names;
		}
			// No separator - full name goes as component
			names[COMPONENT_NAME_INDX] = category;
			names[SUBCOMPONENT_NAME_INDX] = EMPTY_STRING;
			return names;

	}

	/**
	 * Only empties the journal logger cache; publish rebuilds entries on demand and applies
	 * recorded configs again.
	 */
	@Override
	public void flush() {
		loggers.clear();
	}

	@Override
	public void close() {
		flush();
	}

	/**
	 * Collects bridged configs whose names start with the base logger name and installs them with
	 * existsInJl true. That sets those JUL loggers to ALL instead of recording the config. Returns
	 * early when there is no configuration.
	 */
	private void initialize() {
		WmLogManager subject = WmLogManager.getDefault();
		LoggingConfigParams params = subject.getConfigurationParams();
		if (params == null) {
			return;
			}
		String[] loggerNames = params.getLoggerNames();
		Set <BridgedLoggerConfig> jul = new TreeSet <BridgedLoggerConfig> ();
		for (int i = 0; i < loggerNames.length; i++) {
            LoggerConfig cfg = params.getLoggerConfig(loggerNames[i]);
            if (cfg.isBridged()) {
				final String name = cfg.getName ();
				if (name != null) {
					if (name.startsWith(baseLoggerName)) {
						// Example: with the default base, 'WEBMETHODS.DEFAULT.com.acme' becomes
						// 'com.acme'.
						final String julName = name.replaceFirst(baseLoggerName + NAME_SEPARATOR, "");
						jul.add(new BridgedLoggerConfigImpl(julName, (Appender)null, false));
						}
					}
            	}
            }
		install(jul, true);
	}

	@Override
    public void install(Set<BridgedLoggerConfig> roots) {
		install(roots, false);
	}

	/**
	 * Wraps one config in a set for the shared install. A null config, or a null or empty name, is
	 * reported through LogLog and nothing is installed.
	 */
	@Override
	public void install(BridgedLoggerConfig root) {
		if(root != null) {
			final String name = root.getJulLoggerName();
			if(name != null && name.length() != 0) {
				Set <BridgedLoggerConfig> roots = new TreeSet <BridgedLoggerConfig> ();
				roots.add (root);
				install(roots, false);
				} else {
					final LocalizedMessage lm =
						new LocalizedMessage("JavaUtilBridgeHandler.NullName", null, BUNDLE_NAME, LOADER);
					error(lm.getMessage());
					}
			} else {
				final LocalizedMessage lm =
							new LocalizedMessage("JavaUtilBridgeHandler.NullBridgeConfig", null, BUNDLE_NAME, LOADER);
				error(lm.getMessage());
				}
		}

	/**
	 * For each config, fills a missing JUL level from the logger's current level. It also drops
	 * any cached journal logger for the name, so the next record rebuilds it with the new
	 * settings. A null config, a null name, '*' or '' is reported and ends the loop, so later
	 * entries in the set's order stay uninstalled.
	 */
	private void install(Set<BridgedLoggerConfig> roots, boolean existsInJl) {
		Iterator <BridgedLoggerConfig> i = roots.iterator();
		while (i.hasNext()) {
			BridgedLoggerConfig root = i.next();
			if(root != null) {
				final String name = root.getJulLoggerName();
				if(name != null) {
				    if (!name.equals("*") && !name.equals("")) {
				        Logger logger = Logger.getLogger(name);
					//remove all handlers
						for(final Handler h : logger.getHandlers()) {
							// Removing existing handlers and turning off parent handlers leaves
							// this handler as the logger's only output.
							logger.removeHandler(h);
							}
					// do not use parent handlers
						logger.setUseParentHandlers(false);
    				if (root.getJulLevel() == null) {
    				    root.setJulLevel(logger.getLevel());
    				    }
					if (existsInJl) {
    				    logger.setLevel(Level.ALL);
					} else {
						bridgedloggerConfigs.put(name, root);
    				    }
					if (loggers.containsKey(name)) {
    				    loggers.remove(name);
    				    }
					logger.addHandler(this);
				    } else {
				        LocalizedMessage lm =
				            new LocalizedMessage("JavaUtilBridgeHandler.BridgeRoot", null, BUNDLE_NAME, LOADER);
						error(lm.getMessage());
						break;
				        }
					} else {
    				    LocalizedMessage lm =
							new LocalizedMessage("JavaUtilBridgeHandler.NullName", null, BUNDLE_NAME, LOADER);
						error(lm.getMessage());
						break;
					}
				} else {
					LocalizedMessage lm =
						new LocalizedMessage("JavaUtilBridgeHandler.NullBridgeConfig", null, BUNDLE_NAME, LOADER);
					error(lm.getMessage());
					break;
					}
			}
	}

	public static String getBaseLoggerName() {
		return baseLoggerName;
	}

	/**
	 * A new name sets the change flag, so the next publish clears the cache. It also reruns
	 * initialize to bridge loggers under the new base.
	 */
	public void setBaseLoggerName(final String inBaseLoggerName) {
		if(baseLoggerName.equals(inBaseLoggerName)) {
			return;
			}
		baseLoggerName = inBaseLoggerName;
		setLoggerChanged(true);
		initialize();
		}

	public static boolean isLoggerChanged() {
		return loggerChanged;
	}

	private static void setLoggerChanged(final boolean baseNameChanged) {
		loggerChanged = baseNameChanged;
	}

	@Override
	public Set <String> getLoggers() {
		// Returns the live key view of the concurrent map, which follows later puts and clears.
		return loggers.keySet();
		}

	private static void error(final String inMsg) {
		LogLog.error(inMsg);
		}

	/** The log4j level of the nearest JUL level in inLevels at or below inLevel; both bridges use it. */
	static org.apache.log4j.Level nearestLog4jLevel(final Map<Level, org.apache.log4j.Level> inLevels, final Level inLevel) {
		// Keeps the highest key at or below inLevel. Example: FINE (500) picks FINE over FINER
		// (400) with the keys used here. The result is null if ALL is not a key.
		Level best = Level.ALL;
		for (final Level l : inLevels.keySet()) {
			if (l.intValue() <= inLevel.intValue() && l.intValue() > best.intValue()) {
				best = l;
				}
			}
		return inLevels.get(best);
		}

	static {
		// Unlike the greedy bridge's table, SEVERE maps to FATAL here.
		levels = new ConcurrentHashMap<Level, org.apache.log4j.Level>();
		levels.put(Level.ALL, WmJournalLogger.ALL);
		levels.put(Level.SEVERE, WmJournalLogger.FATAL);
		levels.put(Level.WARNING, WmJournalLogger.WARN);
		levels.put(Level.INFO, WmJournalLogger.INFO);
		levels.put(Level.CONFIG, WmJournalLogger.INFO);
		levels.put(Level.FINE, WmJournalLogger.DEBUG);
		levels.put(Level.FINER, WmJournalLogger.TRACE);
		levels.put(Level.FINEST, WmJournalLogger.TRACE);
		levels.put(Level.OFF, WmJournalLogger.OFF);
	}

}

package com.talrero.sc.config;

import com.talrero.sc.l10n.ResourceHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to log messages for the config component.
 * It uses the JDK logging mechanism.
 */

public class ConfigurationLogger {

	/** Nothing is logged. */
	public static final Level OFF = Level.OFF;
	/** All messages are logged. */
	public static final Level ALL = Level.ALL;
	/** Logs messages of type 'debug'. */
	public static final Level DEBUG = Level.FINE;
	/** Logs messages of type 'informative'. */
	public static final Level INFO = Level.INFO;
	/** Logs messages of type 'warning'. */
	public static final Level WARN = Level.WARNING;
	/** Logs messages of type 'error'. */
	public static final Level ERROR = Level.WARNING;
	/** Logs messages of type 'fatal'. */
	public static final Level FATAL = Level.SEVERE;

	private static final String DEFAULT_LOG_COMPONENT = "Configuration";

	private static final String LOG_COMPONENT_PROP = "com.talrero.sc.config.log.facility";

	/**
	 * Messages are resource keys looked up in this class's bundle, not in _bundleName.
	 */
	private static final String BUNDLE_NAME = ResourceHelper.getBundleName(ConfigurationLogger.class);

	protected Logger _logger;

	protected String _bundleName;

  protected String _component;

	/**
	 * All instances with the same component name share one JDK logger. The component comes from
	 * LOG_COMPONENT_PROP, defaulting to "Configuration".
	 */
	public ConfigurationLogger(String bundleName) {
		_bundleName = bundleName;
		String componentProp = System.getProperty(LOG_COMPONENT_PROP);
		_component = componentProp != null ? componentProp : DEFAULT_LOG_COMPONENT;
		_logger = Logger.getLogger(_component, BUNDLE_NAME);
	}

	/**
	 * id is a bundle key, not literal text. In the overloads, params fill its placeholders.
	 */
	public void log(String id, Level level) {
		_logger.log(level, id);
	}

	public void log(String id, Level level, String param) {
		_logger.log(level, id, param);
	}

	public void log(String id, Level level, Object[] params) {
		_logger.log(level, id, params);
	}
}
/* EOF */

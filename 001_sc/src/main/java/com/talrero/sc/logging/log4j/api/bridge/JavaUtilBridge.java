/*
 * Installs bridged logger configurations, singly or as a set, and exposes a set of logger names.
 */
package com.talrero.sc.logging.log4j.api.bridge;

import java.util.Set;

public interface JavaUtilBridge {

    void install(Set<BridgedLoggerConfig> configs);

    void install(BridgedLoggerConfig config);

    Set<String> getLoggers();
}

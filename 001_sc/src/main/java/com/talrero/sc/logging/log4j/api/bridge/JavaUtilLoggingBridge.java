/*
 * Bridge lifecycle driven by LoggingConfigParams: install with a configuration, refresh with new
 * parameters, and uninstall.
 */
package com.talrero.sc.logging.log4j.api.bridge;

import com.talrero.sc.logging.log4j.config.LoggingConfigParams;

public interface JavaUtilLoggingBridge {

     void install(LoggingConfigParams config);

     void refresh(LoggingConfigParams configParams);

     void uninstall();
}

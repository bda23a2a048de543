package com.talrero.sc.config;

import com.talrero.sc.config.api.ConfigurationListener;

import java.io.File;

/**
 * For those ConfigurationAgents which have the capability to detect
 * configuration changes external to the server (out-of-band), this
 * interface is used to notify listeners of out-of-band configuration
 * changes.
 */
interface OobConfigurationListener
{

    /**
     * Callback that is invoked when an out-of-band change has been
     * detected.
     *
     * @param file the configuration file that has changed
     * @param type the type of change that occurred
     */
    void handleOOBFileChange(File file, ConfigurationListener.EventType type);
}

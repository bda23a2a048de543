/*
 * Describes how one java.util.logging logger is bridged: its name and level, the log4j appenders
 * it feeds, and an additivity flag.
 */
package com.talrero.sc.logging.log4j.api.bridge;

import java.util.Set;
import java.util.logging.Level;

import org.apache.log4j.Appender;

public interface BridgedLoggerConfig extends Comparable<BridgedLoggerConfig> {

    String getJulLoggerName();

    void setJulLoggerName(String julLoggerName);

    Appender[] getJlAppenders();

    /**
     * Appenders are given as a Set but read back as an array.
     */
    void setJlAppenders(Set<Appender> jlAppenders);

    boolean additivityOn();

    void setAdditivity(boolean additivity);

    Level getJulLevel();

    void setJulLevel(Level julLevel);

}

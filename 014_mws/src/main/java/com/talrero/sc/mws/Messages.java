/*
 * Holds the message keys that MWServerException passes to its localized resource bundle, one per
 * error or status message. Each key is a distinct three-digit string.
 */
package com.talrero.sc.mws;

/**
 * Message keys for the resource bundle.
 */
public class Messages {

    public static final String ERROR_KEY = "001";
    public static final String MESSAGE_KEY = "002";
    /**
     * Used by MWServerException(Throwable), with the root cause's localized message as its single
     * substitution argument.
     */
    public static final String UnexpectedErrorMsg = "003";
    public static final String UnexpectedError = "004";
    public static final String UnsupportedDriver = "005";
    public static final String UnsupportedDatabase = "006";
    public static final String AliasNotFound = "007";
    public static final String MwsLibraryRunningInMWS = "008";

    public static final String MwsLibraryNotRunningInMWS = "009";
    public static final String Initializing = "010";
    public static final String LoadFromInstallFolder = "011";
    public static final String LoadFromDbSystemProps = "012";
    public static final String LoadFromDbJdbcPool = "013";
    public static final String Config = "014";
    public static final String MissingClusterXml = "015";
    public static final String SystemProp = "016";
    public static final String Shuttingdown = "017";
    public static final String MissingSystemPropertiesFile = "018";
}

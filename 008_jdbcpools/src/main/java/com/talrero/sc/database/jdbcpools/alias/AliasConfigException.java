package com.talrero.sc.database.jdbcpools.alias;

import com.talrero.sc.database.jdbcpools.JDBCPoolsException;

/**
 * Thrown when the configuration of an alias is wrong or when problems arise
 * in the interactions between an alias and its pool.
 *
 * @see com.talrero.sc.database.jdbcpools.JDBCPoolsException
 *
 */

public class AliasConfigException extends JDBCPoolsException {
    /** Serial version UID. */
    private static final long serialVersionUID = 1066L;

    /**
     * Constructor for AliasConfigException.
     * @param inBundleName
     * @param inKey
     * @param inLoader
     */
    public AliasConfigException(
                     String inBundleName,
                     String inKey,
                     ClassLoader inLoader) {
        // Every constructor forwards its arguments unchanged to JDBCPoolsException, so message
        // lookup and formatting are handled there; inKey selects the message within the bundle
        // named by inBundleName.
        super(inBundleName,
              inKey,
              inLoader);
    }

    /**
     * Constructor for AliasConfigException.
     * @param inBundleName
     * @param inKey
     * @param inParam
     * @param inLoader
     */
    public AliasConfigException(
                     String inBundleName,
                     String inKey,
                     Object inParam,
                     ClassLoader inLoader) {
        // Use this overload when the message takes exactly one substitution value.
        super(inBundleName,
              inKey,
              inParam,
              inLoader);
    }

    /**
     * Constructor for AliasConfigException.
     * @param inBundleName
     * @param inKey
     * @param inParams
     * @param inLoader
     */
    public AliasConfigException(
                     String inBundleName,
                     String inKey,
                     Object[] inParams,
                     ClassLoader inLoader) {
        // Use this overload when the message takes several substitution values.
        super(inBundleName,
              inKey,
              inParams,
              inLoader);
    }

    /**
     * Constructor for AliasConfigException.
     * @param inBundleName
     * @param inKey
     * @param inParams
     * @param inThrow
     * @param inLoader
     */
    public AliasConfigException(
                     String inBundleName,
                     String inKey,
                     Object[] inParams,
                     Throwable inThrow,
                     ClassLoader inLoader) {
        // Only this overload keeps an underlying cause; the others carry no Throwable.
        super(inBundleName,
              inKey,
              inParams,
              inThrow,
              inLoader);
    }
}

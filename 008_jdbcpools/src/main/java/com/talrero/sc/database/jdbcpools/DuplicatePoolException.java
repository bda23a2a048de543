package com.talrero.sc.database.jdbcpools;

/**
 * A subclass of <b>JDBCPoolsException</b> which is thrown when a
 * <b>JDBCConnectionPool</b> object is created with the same name as another
 * <b>JDBCConnectionPool</b> object.
 * 
 */
public class DuplicatePoolException
    extends JDBCPoolsException
{
	/**
	 * Serialized instances can only be read back when this value matches on both sides.
	 * DuplicateAliasException uses the same number without conflict, because the identifier is
	 * checked per class.
	 */
	private static final long serialVersionUID = 1066L;

    /**
     * Constructs a DuplicatePoolException with no properties or detail message.
     * Intended as a convenience method to localize the message.
     * 
     * @param inBundleName
     *            The resource bundle name used to localize the message.
     * @param inKey
     *            The key is used to lookup the message in the resource bundle.
     * @param inLoader
     *            A Class Loader instance suitable for this invocation context.
     */
    public DuplicatePoolException(final String inBundleName,
                                        final String inKey,
                                        final ClassLoader inLoader
                                        )
    {
        // Every constructor only forwards its arguments to JDBCPoolsException, so the bundle, key
        // and loader alone decide the message text.
        super (inBundleName, inKey, inLoader);
    }

    /**
     * Constructs a JDBCPoolsException with a message containing the
     * <code>Object</code> as a parameter. Intended as a convenience method to
     * localize the message.
     * 
     * @param inBundleName
     *            The resource bundle name used to localize the message.
     * @param inKey
     *            The key is used to lookup the message in the resource bundle.
     * @param inParam
     *            An object to display in the message.
     * @param inLoader
     *            A Class Loader instance suitable for this invocation context.
     */
    public DuplicatePoolException(final String inBundleName,
                                        final String inKey,
                                        final Object inParam,
                                        final ClassLoader inLoader)
    {
        // JDBCPools.createPool uses this form, passing key "3500" and the pool name as the single
        // parameter. An argument whose static type is Object[] selects the next constructor
        // instead.
        super (inBundleName, inKey, inParam, inLoader);
    }

    /**
     * Constructs a JDBCPoolsException with a message containing
     * <code>Object[]</code> as parameters. Intended as a convenience method
     * to localize the message.
     * 
     * @param inBundleName
     *            The resource bundle name used to localize the message.
     * @param inKey
     *            The key is used to lookup the message in the resource bundle.
     * @param inParams
     *            The parameters are used to format the message.
     * @param inLoader
     *            A Class Loader instance suitable for this invocation context.
     */
    public DuplicatePoolException(final String inBundleName,
                                        final String inKey,
                                        final Object[] inParams,
                                        final ClassLoader inLoader
                                        )
    {
        // loadPools logs duplicate pool names under the same key "3500" instead of throwing this
        // exception, so startup continues past them.
        super (inBundleName, inKey, inParams, inLoader);
    }


    /**
     * Constructs a JDBCPoolsException with a message containing
     * <code>Object[]</code> as parameters, plus a message containing
     * information from another <code>Throwable</code>. Intended as a
     * convenience method to localize the message.
     * 
     * @param inBundleName
     *            The resource bundle name used to localize the message.
     * @param inKey
     *            The key is used to lookup the message in the resource bundle.
     * @param inParams
     *            The parameters are used to format the message.
     * @param inThrow
     *            Additional information to add to the Exception message.
     * @param inLoader
     *            A Class Loader instance suitable for this invocation context.
     */
    public DuplicatePoolException(final String inBundleName,
                                        final String inKey,
                                        final Object[] inParams,
                                        final Throwable inThrow,
                                        final ClassLoader inLoader
                                        )
    {
        // inThrow is handed on unchanged together with the other arguments.
        super (inBundleName, inKey, inParams, inThrow, inLoader);
    }
}

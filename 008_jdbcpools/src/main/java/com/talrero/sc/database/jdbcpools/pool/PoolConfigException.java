/*
 * Pool configuration error whose message is found by resource bundle name and key through the
 * given class loader. The four constructors differ only in carrying no parameter, one, an array of
 * them, or an array plus a cause, and each passes its arguments unchanged to JDBCPoolsException.
 */
package com.talrero.sc.database.jdbcpools.pool;

import com.talrero.sc.database.jdbcpools.JDBCPoolsException;

public class PoolConfigException extends JDBCPoolsException {

	private static final long serialVersionUID = 1066L;

	public PoolConfigException(String inBundleName, String inKey,
			ClassLoader inLoader) {
		super(inBundleName, inKey, inLoader);
	}

	public PoolConfigException(String inBundleName, String inKey,
			Object inParam, ClassLoader inLoader) {
		super(inBundleName, inKey, inParam, inLoader);
	}

	public PoolConfigException(String inBundleName, String inKey,
			Object[] inParams, ClassLoader inLoader) {
		super(inBundleName, inKey, inParams, inLoader);
	}

	public PoolConfigException(String inBundleName, String inKey,
			Object[] inParams, Throwable inThrow, ClassLoader inLoader) {
		super(inBundleName, inKey, inParams, inThrow, inLoader);
	}

}

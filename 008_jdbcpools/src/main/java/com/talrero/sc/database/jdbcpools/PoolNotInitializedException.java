package com.talrero.sc.database.jdbcpools;

/**
 * Exception class for exceptions that occur as part of the JDBC 
 * database connection pool API when a connection from a pool is tried to be obtained
 * but the associated database connection pool has not been started or the driver class
 * for the underlying pool could not be loaded.
 */
public class PoolNotInitializedException
  extends JDBCPoolsException
{
  /**
   * Extends JDBCPoolsException, so a catch of that type also catches this one. Catch this class
   * first when it needs separate handling. The fixed UID keeps serialized forms compatible.
   */
  private static final long serialVersionUID = 1066L;

  /**
   * Construct with a localized error message
   * @param inBundleName   The name of the bundle that contains the localized Exception messages.
   * @param inKey          The key into the localization bundle used to return the appropriate error message.
   * @param inLoader       the Class loader for the file containing the localized resources.
   */
  public PoolNotInitializedException(String inBundleName, String inKey, ClassLoader inLoader)
  {
    // Arguments stay in bundle-first order. JDBCPoolsException reorders them for
    // LocalizedException.
    super(inBundleName, inKey, inLoader);
  }    

  /**
   * Construct with a localized error message
   * @param inBundleName   The name of the bundle that contains the localized Exception messages.
   * @param inKey          The key into the localization bundle used to return the appropriate error message.
   * @param inParam        The parameter to be passed into the localized message.
   * @param inLoader       the Class loader for the file containing the localized resources.
   */
  public PoolNotInitializedException(String inBundleName, String inKey, Object inParam, ClassLoader inLoader)
  {
    // Passes the single parameter through unchanged. The bundle-first order must match the parent
    // constructor's.
    super(inBundleName, inKey, inParam, inLoader);
  }    

  /**
   * Construct with a localized error message
   * @param inBundleName   The name of the bundle that contains the localized Exception messages.
   * @param inKey          The key into the localization bundle used to return the appropriate error message.
   * @param inParams       The parameters to be passed into the localized message.
   * @param inLoader       the Class loader for the file containing the localized resources.
   */
  public PoolNotInitializedException(String inBundleName, String inKey, Object inParams[], ClassLoader inLoader)
  {
    // The array fills several placeholders in the localized message.
    super(inBundleName, inKey, inParams, inLoader);
  }    

  /**
   * Construct with a localized error message + other exception
   * @param inBundleName   The name of the bundle that contains the localized Exception messages.
   * @param inKey          The key into the localization bundle used to return the appropriate error message.
   * @param inParams       The parameters to be passed into the localized message.
   * @param inThrow        The throwable that generated this error.
   * @param inLoader       the Class loader for the file containing the localized resources.
   */
  public PoolNotInitializedException(String inBundleName, String inKey, Object[] inParams, Throwable inThrow, ClassLoader inLoader)
  {
    // The cause is forwarded so the original exception remains available for chaining.
    super(inBundleName, inKey, inParams, inThrow, inLoader);
  }
}

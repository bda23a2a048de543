package com.talrero.sc.database.jdbcpools;

/**
 * Exception class for exceptions that occur as part of the JDBC database connection
 * pool User API when a connection from a pool is tried to be obtained 
 * but the associated database connection pool has not been started.
 */
public class PoolUserException
  extends JDBCPoolsException
{
  /**
   * A fixed UID keeps serialized instances readable across recompiles. It is independent of
   * PoolNotInitializedException's identical value.
   */
  private static final long serialVersionUID = 1066L;

  /**
   * Construct with a localized error message
   * @param inBundleName   The name of the bundle that contains the localized Exception messages.
   * @param inKey          The key into the localization bundle used to return the appropriate error message.
   * @param inLoader       the Class loader for the file containing the localized resources.
   */
  public PoolUserException(String inBundleName, String inKey, ClassLoader inLoader)
  {
    // Because this extends JDBCPoolsException, callers of the user API that catch
    // JDBCPoolsException also catch it. Arguments stay bundle-first.
    super(inBundleName, inKey, inLoader);
  }    

  /**
   * Construct with a localized error message
   * @param inBundleName   The name of the bundle that contains the localized Exception messages.
   * @param inKey          The key into the localization bundle used to return the appropriate error message.
   * @param inParam        The parameter to be passed into the localized message.
   * @param inLoader       the Class loader for the file containing the localized resources.
   */
  public PoolUserException(String inBundleName, String inKey, Object inParam, ClassLoader inLoader)
  {
    // The single parameter fills the message placeholder. The argument order must match the parent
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
  public PoolUserException(String inBundleName, String inKey, Object inParams[], ClassLoader inLoader)
  {
    // The array form fills several placeholders in the localized message.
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
  public PoolUserException(String inBundleName, String inKey, Object[] inParams, Throwable inThrow, ClassLoader inLoader)
  {
    // The cause is forwarded so the original exception remains attached.
    super(inBundleName, inKey, inParams, inThrow, inLoader);
  }
}

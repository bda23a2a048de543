package com.talrero.sc.database.jdbcpools;

import com.talrero.sc.l10n.LocalizedException;

/**
 * Exception class for all exceptions that occur as part of the JDBC 
 * database connection pool API.
 */
public class JDBCPoolsException
  extends LocalizedException
{
  /**
   * A fixed serialVersionUID keeps serialized instances readable across recompiles. Changing it
   * breaks deserialization of existing ones.
   */
  private static final long serialVersionUID = 490L;

  /**
   * Creates a custom, localized JDBCPoolsException with the given error key.
   * @param inBundleName                name of bundle to load exception message from
   * @param inKey                       String key carrying locale translated text in the bundle
   * @param inLoader                    classloader to use when loading resource file
   */  
  public JDBCPoolsException(String inBundleName, String inKey, ClassLoader inLoader)
  {
    // This class takes the bundle name first, but LocalizedException takes the key first. Swapping
    // these arguments would mix up key and bundle without a compile error, since both are Strings.
    super(inKey, inBundleName, inLoader);
  }
  
  /**
   * Creates a custom, localized JDBCPoolsException with a custom parameter.
   * @param inBundleName                name of bundle to load exception message from
   * @param inKey                       String key carrying locale translated text in the bundle
   * @param inParam                     parameter for the parameterized error string
   * @param inLoader                    classloader to use when loading resource file
   */  
  public JDBCPoolsException(String inBundleName, String inKey, Object inParam, ClassLoader inLoader)
  {
    // Same reordering, with the single message parameter placed between key and bundle name.
    super(inKey, inParam, inBundleName, inLoader);
  }
  
  /**
   * Creates a custom, localized JDBCPoolsException with custom parameters.
   * @param inBundleName                name of bundle to load exception message from
   * @param inKey                       String key carrying locale translated text in the bundle
   * @param inParams                    parameters for the parameterized error string
   * @param inLoader                    classloader to use when loading resource file
   */
  public JDBCPoolsException(String inBundleName, String inKey, Object inParams[], ClassLoader inLoader)
  {
    // The array overload fills several placeholders in the localized message.
    super(inKey, inParams, inBundleName, inLoader);
  }
  
  /**
   * Creates a custom, localized JDBCPoolsException with custom parameters and a cause.
   * @param inBundleName                name of bundle to load exception message from
   * @param inKey                       String key carrying locale translated text in the bundle
   * @param inParams                    parameters for the parameterized error string
   * @param inThrow                     The underlying exception.
   * @param inLoader                    classloader to use when loading resource file
   */  
  public JDBCPoolsException(String inBundleName, String inKey, Object inParams[], Throwable inThrow, ClassLoader inLoader)
  {
    // The cause is passed on so the underlying exception stays attached for chaining.
    super(inKey, inParams, inThrow, inBundleName, inLoader);
  }

}

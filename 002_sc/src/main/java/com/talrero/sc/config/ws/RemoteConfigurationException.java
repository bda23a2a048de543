/*
 * Checked exception for IRemoteConfiguration operations; each constructor passes its message and
 * cause straight to Exception.
 */
package com.talrero.sc.config.ws;

import java.io.Serializable;

public class RemoteConfigurationException
   extends Exception
   implements Serializable
{

  public RemoteConfigurationException()
  {
    super();
  }

  public RemoteConfigurationException(String message)
  {
    super(message);
  }

  public RemoteConfigurationException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public RemoteConfigurationException(Throwable cause)
  {
    super(cause);
  }
}
